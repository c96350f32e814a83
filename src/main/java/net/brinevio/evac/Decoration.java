/*
 * Draws a frame image beside another node, working the point out from the target's current bounds
 * on every draw, so it follows the node as the node moves. attach must run before draw, and the
 * decoration itself never takes taps.
 */
package net.brinevio.evac;

import mojo.Image;

/**
 * A frame image drawn with a node: centred on it (rule 0), or set at the side or corner that the
 * rule's anchor bits name, inset pixels outside it.
 */
public class Decoration extends SceneNode {
    private SceneNode target;
    private int inset;
    private int rule;
    private Image frame;

    public void attach(SceneNode target, int inset, int rule, Image frame) {
        this.target = target;
        this.inset = inset;
        this.rule = rule;
        this.frame = frame;
    }

    @Override
    public void draw() {
        // Nothing is drawn for a hidden target or for one taken out of the tree.
        if (!target.isVisible() || !target.hasParent()) { return; }
        int x = target.left + target.width / 2;
        int y = target.top + target.height / 2;
        int anchor = 0;
        // Bit 1 wins over bit 2 and bit 4 over bit 8, and an axis with neither stays centred.
        // Example: a target at left 100, top 50, sized 40 by 20, with inset 4 and rule 9, gives x
        // 96 and y 74 with anchor 9.
        if ((rule & 1) != 0) { x = target.left - inset; anchor |= 1; }
        else if ((rule & 2) != 0) { x = target.left + target.width + inset; anchor |= 2; }
        else { anchor |= 16; }
        if ((rule & 4) != 0) { y = target.top - inset; anchor |= 4; }
        else if ((rule & 8) != 0) { y = target.top + target.height + inset; anchor |= 8; }
        else { anchor |= 32; }
        frame.draw(x, y, anchor);
    }

    @Override
    protected SceneNode pick(int x, int y) {
        return null;
    }
}
