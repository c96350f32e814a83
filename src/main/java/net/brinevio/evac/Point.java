/*
 * DEFAULT, FILL and LABEL are shared objects handed to many nodes, so changing a field on one of
 * them changes every node that uses it. LABEL is the very same object as FILL.
 */
package net.brinevio.evac;

/**
 * Layout params of one node. align and valign name the side it keeps to: 1 left, 2 right, 3 top,
 * 4 bottom, 0 the centre. gravity uses the image anchor bits (1 left, 2 right, 16 centre; 4 top,
 * 8 bottom, 32 centre) and wins over them. width and height: -1 takes the measured size, -2 fills,
 * otherwise pixels.
 */
public class Point {
    public static final Point DEFAULT = create(0, 0);
    public static final Point FILL = filled();
    public static final Point LABEL = FILL;

    public int x;
    public int y;
    public int width = -1;
    public int height = -1;
    public int marginLeft;
    public int marginRight;
    public int gravity;
    public int align;
    public int valign;
    public int weight;

    public static Point create(int align, int valign) {
        Point p = new Point();
        p.align = align;
        p.valign = valign;
        return p;
    }

    private static Point filled() {
        Point p = new Point();
        p.width = -2;
        p.height = -2;
        return p;
    }

    public void setWidth(int v, int mode) {
        // mode is not read; only the value is stored.
        width = v;
    }

    public void setHeight(int v, int mode) {
        height = v;
    }

    public void setWeight(int w, int mode) {
        weight = w;
    }

    // horizontal placement: 0 centre, 1 start, 2 end
    final int hAlign() {
        if ((gravity & 1) != 0) return 1;
        if ((gravity & 2) != 0) return 2;
        if ((gravity & 16) != 0) return 0;
        // Align values other than 1 and 2, such as 3 or 4, count as centre. Example: create(2, 4)
        // gives end on both axes, which is the bottom-right corner.
        return align == 1 || align == 2 ? align : 0;
    }

    final int vAlign() {
        if ((gravity & 4) != 0) return 1;
        if ((gravity & 8) != 0) return 2;
        if ((gravity & 32) != 0) return 0;
        // Only 3 and 4 count vertically; 1 or 2 here mean centre.
        return valign == 3 ? 1 : valign == 4 ? 2 : 0;
    }
}
