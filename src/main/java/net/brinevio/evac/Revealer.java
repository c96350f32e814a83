/*
 * Marks the level cell under this actor with value 8 each time it is reset; its onUpdate and
 * checkCatch do nothing, so it only acts at reset.
 */
package net.brinevio.evac;

public final class Revealer extends Actor {

    private static mojo.Prototype prototype = new Revealer();

    public Revealer() {
    }

    @Override
    public final void reset() {
        super.reset();

        // Positions are 16.16 fixed point and tiles 42 pixels wide, so pixel 100 gives tile 2.
        int tileX = (body.getPosX() >> 16) / 42;
        int tileY = (body.getPosY() >> 16) / 42;

        GameScene s = GameScene.current;
        LevelBoard level = s.level;

        level.markCell(tileX, tileY, 8);
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void checkCatch() {
    }

    @Override
    public final mojo.Prototype clone() {
        // Clones go through the single shared static prototype.
        return cloneFrom(prototype, this);
    }
    
    @Override
    public final mojo.Prototype newInstance() {
        return new Revealer();
    }

    @Override
    protected final void copyFrom(mojo.Prototype t) {
        copyFrom((Revealer)t);
    }
}
