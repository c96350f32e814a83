/*
 * Keeps an ordered child list. draw walks it first to last, so later children cover earlier ones,
 * and pick walks it last to first, so the topmost hit wins. measure and onBoundsChanged hand the
 * area inside the padding to the layout. Adding and removing keep each child's parent link in step
 * with the list.
 */
package net.brinevio.evac;

import java.util.ArrayList;

import mojo.ScissorRect;

/**
 * A node holding others, placed inside its bounds (less its padding) by its layout.
 */
public class Group extends SceneNode {
    private final ArrayList<SceneNode> children = new ArrayList<SceneNode>();
    private Layout layout = new Layout();
    int padTop;
    int padSide;
    int padBottom;

    public void add(SceneNode n) {
        children.add(n);
        n.setParent(this);
    }

    void insert(int index, SceneNode n) {
        children.add(index, n);
        n.setParent(this);
    }

    public void remove(SceneNode n) {
        // A node that is not a child is left alone, and its parent is untouched.
        if (children.remove(n)) { n.setParent(null); }
    }

    public void clear() {
        for (SceneNode n : children) { n.setParent(null); }
        children.clear();
    }

    public int getChildCount() {
        return children.size();
    }

    public SceneNode getChild(int i) {
        return children.get(i);
    }

    public void setLayout(Layout l) {
        layout = l;
    }

    // a child handed up by dispatchToParent fires its event
    public void dispatch(SceneNode child) {
        child.onEvent(child.getType(), null);
    }

    public void build() {
        // Only nested groups are built; plain nodes have no build step.
        for (int i = 0; i < children.size(); i++) {
            SceneNode c = children.get(i);
            if (c instanceof Group) { ((Group) c).build(); }
        }
    }

    @Override
    public void draw() {
        for (int i = 0; i < children.size(); i++) {
            SceneNode c = children.get(i);
            if (c.visible) { c.draw(); }
        }
    }

    @Override
    public void measure(ScissorRect r, int maxW, int maxH) {
        int[] m = new int[2];
        // Example: padSide 10, padTop and padBottom 5 and maxW 200 give the layout 180. Content of
        // 100 by 40 comes back as 120 by 50.
        layout.measure(this, maxW - padSide * 2, maxH - padTop - padBottom, m);
        r.width = m[0] + padSide * 2;
        r.height = m[1] + padTop + padBottom;
    }

    @Override
    public void onBoundsChanged() {
        layout.arrange(this, left + padSide, top + padTop, width - padSide * 2, height - padTop - padBottom);
    }

    // The deepest clickable node under the point; a clickable group takes the hits of its content.
    @Override
    protected SceneNode pick(int x, int y) {
        for (int i = children.size() - 1; i >= 0; i--) {
            SceneNode c = children.get(i);
            if (!c.visible || !c.containsPoint(x, y)) { continue; }
            // Once a child is hit, a clickable group returns itself, so a button's labels never
            // take the tap.
            if (isPending()) { return this; }
            // Plain leaves that are not clickable are passed over, and the search goes on to the
            // children below.
            SceneNode r = c instanceof Group || c.isPending() ? c.pick(x, y) : null;
            if (r != null) { return r; }
        }
        return null;
    }

    @Override
    public void onUpdate() {
        // Updates reach hidden children too, unlike draw.
        for (int i = 0; i < children.size(); i++) { children.get(i).onUpdate(); }
    }
}
