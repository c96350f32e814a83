/*
 * Marks its tile on the level board at reset, and passes itself to the player's onCaught on every
 * update the player stands on that tile. highlight and unhighlight switch both the body colour and
 * the matching keyPool slot between a fixed value and the colour saved at reset.
 */
package net.brinevio.evac;

import mojo.Prototype;

public final class Pickup extends Actor {

	private static Prototype PROTOTYPE = new Pickup();

	private int tileX;
	private int tileY;

	int slot;
	private int savedColor;

	@Override
	public final void reset() {
		super.reset();

		savedColor = this.body.getFrameIndex();

		int pos = this.body.getPosX();
		// Positions are 16.16, so dividing the integer part by the 42-pixel tile gives the column.
		this.tileX = (pos >> 16) / 42;

		pos = this.body.getPosY();
		this.tileY = (pos >> 16) / 42;

		GameScene.current.level.markCell(this.tileX, this.tileY, 8);
	}

	@Override
	public final void onUpdate() {
		PlayerShip player = GameScene.current.hud;

		if (player.tileX == this.tileX && player.tileY == this.tileY) {
			player.onCaught(this);
		}
	}

	public final void highlight() {
		body.setFrameIndex(-565761);
		LevelBoard.keyPool.setValue(slot, -565761);
		LevelBoard.keyPool.flush();
	}

	public final void unhighlight() {
		body.setFrameIndex(savedColor);
		LevelBoard.keyPool.setValue(slot, savedColor);
		LevelBoard.keyPool.flush();
	}

	@Override
	public final void checkCatch() {
	}

	@Override
	public final Prototype newInstance() {
		return new Pickup();
	}

	@Override
	public final Prototype clone() {
		return cloneFrom(PROTOTYPE, this);
	}

	@Override
	protected final void copyFrom(Prototype other) {
		copyFrom((Pickup) other);
	}

}
