/*
 * Places a bonus on a fixed tile and, on each update, hands it to the player's ship when the ship
 * stands on that tile; the ship's applyBonus decides the effect. Clones come from one shared pool.
 */
package net.brinevio.evac;

import mojo.DataReader;
import mojo.Prototype;

/**
 * A bonus on the board. The ship on its tile takes it: type 0 aura, 1 shock, 2 ghost; amount is
 * ticks for aura and ghost, charges for shock.
 */
public final class Bonus extends Actor {

	private static Prototype PROTOTYPE = new Bonus();

	int type;
	int amount;

	private int tileX;
	private int tileY;

	@Override
	public final void load(DataReader reader) {
		super.load(reader);
		type = reader.readInt();
		amount = reader.readInt();
	}

	@Override
	public final void reset() {
		super.reset();
		// Positions are 16.16 and tiles are 42 pixels wide: x 100 gives tile 2.
		tileX = (body.getPosX() >> 16) / 42;
		tileY = (body.getPosY() >> 16) / 42;
	}

	@Override
	public final void onUpdate() {
		PlayerShip ship = GameScene.current.hud;
		if (ship.tileX == tileX && ship.tileY == tileY) {
			ship.applyBonus(this);
		}
	}

	/** Taken: leaves the level. */
	public final void consume() {
		GameScene.current.removeEntity(this);
	}

	@Override
	public final Prototype newInstance() {
		return new Bonus();
	}

	@Override
	public final Prototype clone() {
		// All bonus clones share PROTOTYPE's free list.
		return cloneFrom(PROTOTYPE, this);
	}

	@Override
	protected final void copyFrom(Prototype other) {
		Bonus that = (Bonus) other;
		type = that.type;
		amount = that.amount;
		super.copyFrom(that);
	}
}
