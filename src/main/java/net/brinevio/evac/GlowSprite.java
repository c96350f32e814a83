/*
 * Draws a shared glow sprite each update, scaled from a shared looping curve sampled at
 * frameCounter plus a random per-instance offset so instances pulse out of step. The sprite and
 * curve load on the first onEnter.
 */
package net.brinevio.evac;

/**
 * Sprite whose scale follows a looping path, started at a random phase.
 */
public final class GlowSprite extends Entity {
    private static mojo.Curve scaleCurve;
    private static mojo.Sprite glowFrame;
    private int glowPhase;

    @Override
    public final void onEnter() {
        glowPhase = RandomUtil.randomUpTo(100);
        if (glowFrame == null) {
            glowFrame = mojo.Sprite.get(11);
            scaleCurve = (mojo.Curve) mojo.Prototype.lookup(4);
        }
        super.onEnter();
    }

    @Override
    public final void onUpdate() {
        // For example, curve length 60, frame 130 and phase 7 sample index 17; both values are
        // then doubled.
        int[] coords = scaleCurve.valueAt((GameScene.frameCounter + glowPhase) % scaleCurve.length());
        transform.setScale(coords[0] * 2, coords[1] * 2);
        // The top 8 bits of frameIndex are cleared to form the color.
        glowFrame.setColor(frameIndex & 0xffffff);
        glowFrame.draw(transform);
    }
}
