/*
 * Unlike the base layout, it honours no alignment or fill: every child keeps its measured size at
 * its fixed offset.
 */
package net.brinevio.evac;

/**
 * Places each child at its params' x and y from the group's top-left, at its own size.
 */
public class PageLayout extends Layout {

    @Override
    public void measure(Group g, int maxW, int maxH, int[] out) {
        int w = 0, h = 0;
        int[] m = new int[2];
        for (int i = 0; i < g.getChildCount(); i++) {
            SceneNode c = g.getChild(i);
            measure(c, maxW, maxH, m);
            // The extent reaches the farthest child edge: a child at x 30 measuring 50 makes the
            // width at least 80.
            w = Math.max(w, c.getState().x + m[0]);
            h = Math.max(h, c.getState().y + m[1]);
        }
        out[0] = w;
        out[1] = h;
    }

    @Override
    public void arrange(Group g, int x, int y, int w, int h) {
        int[] m = new int[2];
        for (int i = 0; i < g.getChildCount(); i++) {
            SceneNode c = g.getChild(i);
            Point p = c.getState();
            measure(c, w, h, m);
            c.setBounds(x + p.x + p.marginLeft, y + p.y, m[0] - p.marginLeft - p.marginRight, m[1]);
        }
    }
}
