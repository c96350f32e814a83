/*
 * A level exit that keeps a tinted copy of its body. reset fixes the exit's tile and makes the
 * copy. onUpdate hands the exit to the ship once the ship stands on that tile and pulses the
 * copy's alpha every frame. checkCatch registers the body and the copy together.
 */
package net.brinevio.evac;

public final class LevelExit extends SpriteGroup {

    private static mojo.Prototype prototype = new LevelExit();
    private static mojo.Curve alphas;
    private Entity sprite;

    private int tileX;
    private int tileY;

    public LevelExit() {
    }

    @Override
    public final void reset() {
        super.reset();

        activate();

        // The position's high bits divided by 42 give the tile: 0x00540000 becomes 84, and 84 / 42
        // is 2.
        tileX = (body.getPosX() >> 16) / 42;
        tileY = (body.getPosY() >> 16) / 42;

        body.setFrameIndex(-1);

        // reset is the only place sprite is set; the copy starts at the body's position.
        sprite = (Entity)body.clone();
        sprite.setPosition(body.posX, body.posY);
        sprite.onEnter();

        // alphas is static, so the last reset decides it for every exit. onUpdate needs a reset
        // first.
        alphas = (mojo.Curve) mojo.Prototype.lookup(1);

        Sounds.play(99);
    }

    @Override
    public final void onUpdate() {
        PlayerShip ship = GameScene.current.hud;
        if (ship.tileX == tileX && ship.tileY == tileY) {
            // Clearing tileX keeps onExit from firing again while the ship stays on this tile.
            tileX = -1;
            
            ship.onExit(this);

            Sounds.play(98);
        }

        // The curve loops on frameCounter. The high bits of the first value become the alpha of a
        // white color, so 0x800000 gives 0x80ffffff.
        int alpha = alphas.valueAt(GameScene.frameCounter % alphas.length())[0] >> 16;

        sprite.setFrameIndex((alpha << 24) | 0xffffff);
    }

    @Override
    public final void checkCatch() {
        // The body and the copy register together with the same value 3, and only while the body
        // is in range.
        if (GameScene.isInRange(body.posX, body.posY, 8257536)) {
            GameScene.registerSprite(body, 3);
            GameScene.registerSprite(sprite, 3);
        }
    }

    @Override
    public final mojo.Prototype newInstance() {
        return new LevelExit();
    }

    @Override
    public final void tick() {
        // sprite is null until the first reset.
        if (sprite != null)
            sprite.tick();

        super.tick();
    }

    @Override
    public final mojo.Prototype clone() {
        return cloneFrom(prototype, this);
    }

    @Override
    protected final void copyFrom(mojo.Prototype t) {
        copyFrom((LevelExit)t);
    }
}
