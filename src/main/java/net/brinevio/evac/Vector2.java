/*
 * A linear layout. measure adds up the children's sizes along the axis plus spacing and takes the
 * largest size across it. arrange measures each child again in the given space, shares the
 * leftover length by weight or spreads it into the gaps, then sets each child's bounds one after
 * another.
 */
package net.brinevio.evac;

/**
 * Lays the children out in a line: orientation 1 horizontal, 2 vertical, with spacing between
 * them. Children with a weight share the space left over; without any, it goes between them. Across
 * the line a child fills, unless its params place it at a side.
 */
public class Vector2 extends Layout {
    final int spacing;
    final int orientation;

    public Vector2(int spacing, int orientation) {
        this.spacing = spacing;
        this.orientation = orientation;
    }

    @Override
    public void measure(Group g, int maxW, int maxH, int[] out) {
        boolean across = orientation == 1;
        int main = 0, cross = 0;
        int[] m = new int[2];
        int n = g.getChildCount();
        for (int i = 0; i < n; i++) {
            measure(g.getChild(i), maxW, maxH, m);
            main += across ? m[0] : m[1];
            cross = Math.max(cross, across ? m[1] : m[0]);
        }
        if (n > 1) main += spacing * (n - 1);
        out[0] = across ? main : cross;
        out[1] = across ? cross : main;
    }

    @Override
    public void arrange(Group g, int x, int y, int w, int h) {
        boolean across = orientation == 1;
        int n = g.getChildCount();
        if (n == 0) return;
        int[] sizes = new int[n];
        int[] m = new int[2];
        int used = spacing * (n - 1), weights = 0;
        for (int i = 0; i < n; i++) {
            SceneNode c = g.getChild(i);
            measure(c, w, h, m);
            sizes[i] = across ? m[0] : m[1];
            used += sizes[i];
            weights += c.getState().weight;
        }
        // The leftover is clamped at zero, so children that overflow keep their measured sizes and
        // their weights add nothing.
        int left = Math.max(0, (across ? w : h) - used);
        int gap = spacing;
        if (weights > 0) {
            for (int i = 0; i < n; i++) {
                // Integer division can leave a few pixels unshared. Example: a leftover of 10 with
                // weights 1 and 2 adds 3 and 6.
                sizes[i] += left * g.getChild(i).getState().weight / weights;
            }
        } else if (n > 1) {
            // With no weights, the leftover widens every gap. Example: a leftover of 30 across
            // four children adds 10 to each of the three gaps.
            gap += left / (n - 1);
        }
        int pos = across ? x : y;
        for (int i = 0; i < n; i++) {
            SceneNode c = g.getChild(i);
            Point p = c.getState();
            if (across) {
                int a = p.vAlign();
                // By Java precedence this reads (a == 0 && gravity == 0 && height == -1) || height
                // == -2, so height -2 always stretches the child across the line, whatever its
                // alignment or gravity.
                if (a == 0 && p.gravity == 0 && p.height == -1 || p.height == -2) {
                    c.setBounds(pos + p.marginLeft, y, sizes[i] - p.marginLeft - p.marginRight, h);
                } else {
                    placeIn(c, pos, y, sizes[i], h);
                }
            } else {
                int a = p.hAlign();
                if (a == 0 && p.gravity == 0 && p.width == -1 || p.width == -2) {
                    c.setBounds(x + p.marginLeft, pos, w - p.marginLeft - p.marginRight, sizes[i]);
                } else {
                    placeIn(c, x, pos, w, sizes[i]);
                }
            }
            pos += sizes[i] + gap;
        }
    }
}
