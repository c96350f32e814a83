package net.brinevio.evac;

public final class Pickup2 extends SpriteGroup {

    private static mojo.GameObject prototype = new Pickup2();
    private static mojo.Track sheet;
    private Entity sprite;

    private int tileX;
    private int tileY;

    public Pickup2() {
    }

    @Override
    public final void reset() {
        super.reset();

        activate();

        tileX = (body.getX() >> 16) / 42;
        tileY = (body.getY() >> 16) / 42;

        body.setColor(-1);

        sprite = (Entity)body.getAttachment();
        sprite.setPosition(body.x, body.y);
        sprite.onEnter();

        // sheet is static, so the last reset decides it for every pickup. onUpdate needs a reset
        // first.
        sheet = (mojo.Track) mojo.GameObject.getResource(1);

        Sounds.deactivate(99);
    }

    @Override
    public final void onUpdate() {
        PlayerShip ship = GameScene.current.hud;
        if (ship.tileX == tileX && ship.tileY == tileY) {
            // Clearing tileX keeps onCaught from firing again while the ship stays on this tile.
            tileX = -1;
            
            ship.onCaught(this);

            Sounds.deactivate(98);
        }

        // The track loops on gameTime. The high bits of the first value become the alpha of a
        // white color, so 0x800000 gives 0x80ffffff.
        int alpha = sheet.frameAt(GameScene.gameTime % sheet.size())[0] >> 16;

        sprite.setFrameIndex((alpha << 24) | 0xffffff);
    }

    @Override
    public final void checkCatch() {
        if (GameScene.isInRange(body.x, body.y, 8257536)) {
            GameScene.registerSprite(body, 3);
            GameScene.registerSprite(sprite, 3);
        }
    }

    @Override
    public final mojo.GameObject newInstance() {
        return new Pickup2();
    }

    @Override
    public final void tick() {
        // sprite is null until the first reset.
        if (sprite != null)
            sprite.tick();

        super.tick();
    }

    @Override
    public final mojo.GameObject clone() {
        return copyOf(prototype, this);
    }

    @Override
    protected final void copyFrom(mojo.GameObject t) {
        copyFrom((Pickup2)t);
    }
}
