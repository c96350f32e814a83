/*
 * Divides a group along one axis. measure asks for as many equal cells as there are children, each
 * as large as the largest child along that axis. arrange splits the real space by child weight,
 * counting each weight as at least 1, then places every child in its cell.
 */
package net.brinevio.evac;

/**
 * Splits the group into cells along one axis (orientation 1 horizontal, 2 vertical), by the
 * children's weights (equal when none has one); each child sits in its cell by its params.
 */
public class SplitLayout extends Layout {
    final int spacing;
    final int orientation;

    public SplitLayout(int spacing, int orientation) {
        this.spacing = spacing;
        this.orientation = orientation;
    }

    @Override
    public void measure(Group g, int maxW, int maxH, int[] out) {
        boolean across = orientation == 1;
        int n = g.getChildCount();
        int cell = 0, cross = 0;
        int[] m = new int[2];
        for (int i = 0; i < n; i++) {
            measure(g.getChild(i), maxW, maxH, m);
            cell = Math.max(cell, across ? m[0] : m[1]);
            cross = Math.max(cross, across ? m[1] : m[0]);
        }
        // Example: three children at most 40 wide, with spacing 5, give 3*40 + 2*5 = 130 along the
        // axis.
        int main = n * cell + (n > 1 ? spacing * (n - 1) : 0);
        out[0] = across ? main : cross;
        out[1] = across ? cross : main;
    }

    @Override
    public void arrange(Group g, int x, int y, int w, int h) {
        boolean across = orientation == 1;
        int n = g.getChildCount();
        if (n == 0) return;
        int weights = 0;
        for (int i = 0; i < n; i++) weights += Math.max(1, g.getChild(i).getState().weight);
        int total = (across ? w : h) - spacing * (n - 1);
        int pos = across ? x : y;
        for (int i = 0; i < n; i++) {
            SceneNode c = g.getChild(i);
            // Integer division rounds each cell down. Example: three unweighted children over a
            // total of 100 get 33 each, leaving 1 pixel unused at the far end.
            int size = total * Math.max(1, c.getState().weight) / weights;
            if (across) placeIn(c, pos, y, size, h);
            else placeIn(c, x, pos, w, size);
            pos += size + spacing;
        }
    }
}
