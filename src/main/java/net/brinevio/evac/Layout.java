/*
 * The static helpers size and place one node by its Point params. Subclasses override the
 * group-level measure and arrange, which this base implements as a stack with every child in the
 * full area.
 */
package net.brinevio.evac;

import mojo.ScissorRect;

/**
 * Places the children of a group inside its bounds. This base stacks them: each child sits in
 * the whole area by its own params.
 */
public class Layout {
    /**
     * Sets the bounds as given and ignores the node's params.
     */
    public static void place(SceneNode n, int x, int y, int w, int h) {
        n.setBounds(x, y, w, h);
    }

    // measured size of a node with its margins, into out[0], out[1]
    static void measure(SceneNode n, int maxW, int maxH, int[] out) {
        Point p = n.getState();
        int w = p.width, h = p.height;
        // Both -1 and -2 are negative, so a filling node is still measured here; the fill is
        // applied only in placeIn.
        if (w < 0 || h < 0) {
            ScissorRect r = new ScissorRect();
            n.measure(r, maxW, maxH);
            if (w < 0) w = r.width;
            if (h < 0) h = r.height;
        }
        // Horizontal margins count in the width; there are no vertical margins.
        out[0] = w + p.marginLeft + p.marginRight;
        out[1] = h;
    }

    // places n in the cell by its params
    static void placeIn(SceneNode n, int x, int y, int w, int h) {
        Point p = n.getState();
        int[] m = new int[2];
        measure(n, w, h, m);
        x += p.marginLeft;
        w -= p.marginLeft + p.marginRight;
        int mw = m[0] - p.marginLeft - p.marginRight;
        int mh = m[1];
        int ha = p.hAlign(), va = p.vAlign();
        // Example: a 200-wide cell with margins of 10 on each side leaves 180, and a measured
        // width of 60 is kept. Centred gives x 70, start gives 10 and end gives 130, before p.x is
        // added.
        int cw = p.width == -2 ? w : Math.min(mw, w);
        int ch = p.height == -2 ? h : Math.min(mh, h);
        int cx = ha == 1 ? x : ha == 2 ? x + w - cw : x + (w - cw) / 2;
        int cy = va == 1 ? y : va == 2 ? y + h - ch : y + (h - ch) / 2;
        n.setBounds(cx + p.x, cy + p.y, cw, ch);
    }

    public void measure(Group g, int maxW, int maxH, int[] out) {
        int w = 0, h = 0;
        int[] m = new int[2];
        for (int i = 0; i < g.getChildCount(); i++) {
            measure(g.getChild(i), maxW, maxH, m);
            w = Math.max(w, m[0]);
            h = Math.max(h, m[1]);
        }
        out[0] = w;
        out[1] = h;
    }

    public void arrange(Group g, int x, int y, int w, int h) {
        for (int i = 0; i < g.getChildCount(); i++) {
            placeIn(g.getChild(i), x, y, w, h);
        }
    }
}
