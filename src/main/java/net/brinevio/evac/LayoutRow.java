/*
 * A row of layout items; setAlpha draws each item at that alpha.
 */
package net.brinevio.evac;

final class LayoutRow {
    LayoutItem[] items;

    public final void setAlpha(int alpha) {
        for (int i = 0; i < items.length; i++) {
            items[i].draw(alpha);
        }
    }
}
