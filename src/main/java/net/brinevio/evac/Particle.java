/*
 * Pooled entity that adds a speed read after the base entity data. create makes a fresh instance
 * and obtain draws one through the shared template, and assign copies speed and the base state
 * from a source.
 */
package net.brinevio.evac;

public final class Particle extends Entity {
    /**
     * Template handed to obtainFrom on every obtain call.
     */
    private static mojo.Asset template = new Particle();
    private int speed;

    @Override
    public final void load(mojo.DataReader reader) {
        super.load(reader);
        speed = reader.readInt();
    }

    @Override
    public final void onUpdate() {
        if (visible) {
            mojo.Image sprite = null;
            sprite.setTint(frameIndex, depth);
            sprite.drawScaled(transform);
        }
    }

    @Override
    public final mojo.Asset create() {
        return new Particle();
    }

    @Override
    public final mojo.Asset obtain() {
        return obtainFrom(template, this);
    }

    @Override
    protected final void assign(mojo.Asset source) {
        Particle other = (Particle) source;
        speed = other.speed;
        super.copyFrom(other);
    }
}
