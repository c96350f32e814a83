/*
 * Screen.onPress stores the pressed node here, and onDrag and onRelease read it. The drag and
 * release therefore reach that node even after the pointer leaves it; release clears it.
 */
package net.brinevio.evac;

/**
 * The top of a screen's tree. It keeps the node that a pointer press went to.
 */
public class RootNode extends Group {
    private SceneNode pointerTarget;

    public void setPointerTarget(SceneNode n) {
        pointerTarget = n;
    }

    public SceneNode getPointerTarget() {
        return pointerTarget;
    }
}
