/*
 * The base of the UI tree: a node with a short-sized box, a parent Group, a type code and an
 * optional listener. Pointer and key handlers turn input into onEvent(type, null), which the
 * listener receives as onMessage. A press counts only when pending was set at press time and the
 * release lands inside the box. Subclasses override the empty hooks for layout, drawing and
 * updates.
 */
package net.brinevio.evac;

import mojo.FilledRect;
import mojo.EventTarget;
import mojo.ScissorRect;

public class SceneNode extends EventTarget {
    private int type;
    private Group parent;
    private boolean pending;
    static int originX;
    protected Point state = Point.DEFAULT;
    protected boolean visible = true;
    protected boolean armed;
    protected short left;
    protected short top;
    protected short width;
    protected short height;
    /**
     * One static rectangle shared by every node; each getClipRect call overwrites it, so callers
     * must copy it before the next call.
     */
    private static final ScissorRect clipRect = new ScissorRect();

    public final int getType() {
        return type;
    }

    public final void setType(int i) {
        type = i;
    }

    public final boolean hasParent() {
        return parent != null;
    }

    public final Group getParent() {
        return parent;
    }

    public final void setParent(Group p) {
        parent = p;
    }

    public final Point getState() {
        return state;
    }

    public final void setLayout(Point p) {
        state = p;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean dispatchToParent() {
        if (parent == null) {
            return false;
        }
        else {
            parent.dispatch(this);
            return true;
        }
    }

    public final boolean isPending() {
        return pending;
    }

    public final void setPending(boolean value) {
        pending = value;
    }

    // walks up to the topmost node and notifies it if it is a root
    public final void notifyRoot() {
        SceneNode p = this;

        while (p.parent != null) { p = p.parent; }

        if (p instanceof RootNode) { ((RootNode) p).setPointerTarget(this); }
    }

    public final int getWidth() {
        return width;
    }

    public final ScissorRect getClipRect() {
        clipRect.set(left, top, width, height);
        return clipRect;
    }

    public void setBounds(int l, int t, int w, int h) {
        // Values are cast to short, so anything outside -32768 to 32767 wraps around.
        left = (short) l;
        top = (short) t;
        width = (short) w;
        height = (short) h;
        onBoundsChanged();
    }

    public final boolean containsPoint(int x, int y) {
        if (x < left || y < top) { return false; }

        // Half-open: the left and top edges are inside, the right and bottom edges outside.
        return x - left < width && y - top < height;
    }

    public void onBoundsChanged() { }

    public void render(ScissorRect clip, int camX, int camY) { }

    protected SceneNode pick(int x, int y) {
        return this;
    }

    public boolean isKeyHeld(int mask) {
        // Tests bit mask of 128, so only a mask of 7 gives true.
        return hasBit(mask, 128);
    }

    public static boolean hasBit(int i, int mask) {
        // Java uses only the low 5 bits of an int shift count, so 1 << 32 would be 1; counts of 31
        // and up return false instead.
        if (i >= 31) { return false; }

        return (1 << i & mask) != 0;
    }

    // key 7 fires this node's event like a click
    public void onKeyPressed(int mask) {
        if (mask == 7) { onEvent(type, null); }
    }

    public void onKeyUp(int mask) { }

    public void onPointerDown(int x, int y) {
        // Arms only when pending is set at this moment; onPointerUp fires only for armed presses.
        armed = pending;
    }

    public void onPointerUp(int x, int y) {
        if (armed == false) { return; }

        armed = false;

        if (containsPoint(x, y)) { onEvent(type, null); }
    }

    public void onPointerMove(int x, int y) { }

    public void onChar(char c) { }

    public void onUpdate() { }

    // Listener: told onMessage(msg, this node, data) when the node fires.
    private mojo.Prototype listener;

    public final void setListener(mojo.Prototype l) {
        listener = l;
    }

    @Override
    public void onEvent(int msg, Object data) {
        if (listener != null) { listener.onMessage(msg, this, data); }
    }

    // preferred size into r.width and r.height, within maxW by maxH
    public void measure(ScissorRect r, int maxW, int maxH) {
        r.width = 0;
        r.height = 0;
    }

    public void draw() { }

    public final boolean isFocused() {
        Screen s = MenuStyle.currentScreen;
        // Focused means MenuStyle's current screen reports this node as its focus; the result is
        // false when there is no screen.
        return s != null && s.getFocus() == this;
    }

    public static void drawAt(int argb, int top, int left, int width, int height) {
        // Adds the static originX, shared by all nodes, to left before drawing.
        FilledRect.draw(argb, top, originX + left, width, height);
    }
}
