/*
 * An invisible map marker that opens a prompt once the player's ship has stood on its tile long
 * enough. reset hides the body, works out its tile, and fires at once if the ship is already
 * there. onUpdate counts update ticks spent on the tile, and message 6 fires immediately. Firing
 * calls startPrompt with sceneId, mapIndex and labels. The entity removes itself right after
 * firing, or on its next update when reset did the firing.
 */
package net.brinevio.evac;

import mojo.DataReader;
import mojo.Prototype;

public final class LevelState extends Actor {
    private int mapIndex;
    private String[] labels;
    int sceneId;
    private int touchCellX;
    private int touchCellY;
    /**
     * Ticks the ship has spent on the tile; 5 marks the prompt as started.
     */
    private int hoverTicks;
    private static Prototype prototype;

    static {
        // prototype used by clone()
        LevelState.prototype = new LevelState();
    }

    public LevelState()
    {
    }

    @Override
    public final void load(DataReader reader) {
        super.load(reader);
        this.mapIndex = reader.readInt();
        this.labels = reader.readStringArray();
    }

    @Override
    public final void reset()
    {
        super.reset();
        this.body.setVisible(false);

        // tile under the body (16.16 fixed point, 42 units per tile)
        this.touchCellX = (this.body.getPosX() >> 16) / 42;
        // Example: a y of 100 << 16 gives 100 / 42 = tile 2.
        this.touchCellY = (this.body.getPosY() >> 16) / 42;
        this.hoverTicks = 0;

        // fires at once when the ship already stands on this tile
        PlayerShip ship = GameScene.current.hud;
        if (ship.tileX == this.touchCellX && ship.tileY == this.touchCellY) {
            this.hoverTicks = 5;
            GameScene.current.startPrompt(sceneId, mapIndex, labels);
        }
    }

    @Override
    public final void onUpdate() {
        if (hoverTicks > 4) { GameScene.current.removeEntity(this); }
        else {
            PlayerShip ship = GameScene.current.hud;
            // Leaving the tile does not reset hoverTicks, so ticks from separate visits add up,
            // and the fifth one fires.
            if (ship.tileX != this.touchCellX || ship.tileY != this.touchCellY) { return; }

            this.hoverTicks++;

            if (this.hoverTicks <= 4) { return; }

            GameScene.current.startPrompt(sceneId, mapIndex, labels);
            GameScene.current.removeEntity(this);
        }
    }

    @Override
    public final void onMessage(int msgId, Object arg0, Object arg1) {
        // Once the prompt has fired, further messages are ignored.
        if (hoverTicks <= 4) {
            if (msgId == 6) {
                hoverTicks = 5;
            }
            else { return; }

            GameScene.current.startPrompt(sceneId, mapIndex, labels);
            GameScene.current.removeEntity(this);
        }
    }

    @Override
    public final void checkCatch() {
    }

    @Override
    public final Prototype newInstance() {
        return new LevelState();
    }

    @Override
    public final Prototype clone() {
        return cloneFrom(LevelState.prototype, this);
    }

    @Override
    protected final void copyFrom(Prototype source) {
        LevelState other = (LevelState) source;
        this.mapIndex = other.mapIndex;
        // The labels array reference is shared with the source, not copied.
        this.labels = other.labels;

        super.copyFrom(other);
    }
}
