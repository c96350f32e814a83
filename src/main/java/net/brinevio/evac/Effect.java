/*
 * Shows a one-shot animation. load or init sets the sprite, position and frame index, and reset
 * restarts animation 0. Each update advances it and removes the effect from the scene once it
 * stops playing. checkCatch queues it for drawing only while it is within GameScene's range.
 */
package net.brinevio.evac;

import mojo.DataReader;
import mojo.Prototype;
import mojo.Sprite;

public final class Effect extends Actor2 {

	private static Effect PROTOTYPE = new Effect();

	private Animation sprite;

	public Effect() {
		sprite = new Animation();
	}

	@Override
	public final void load(DataReader in) {
		int animId = in.readShort();
		int layer = in.readInt();
		Sprite anim = Sprite.get(animId);
		sprite.setFrames(anim);
		sprite.setFrameIndex(layer);
		sprite.setDepth(1);
	}

	/**
	 * layer sets the sprite layer that onRender draws on, and color becomes the frame index.
	 */
	public final void init(int animId, int x, int y, int layer, int rot,
			int color) {
		Sprite anim = Sprite.get(animId);
		sprite.setFrames(anim);
		sprite.setLayer(layer);
		sprite.setFrameIndex(color);
		sprite.setDepth(1);
		sprite.setRotationFlip(rot);
		sprite.setPosition(x, y);
	}

	@Override
	public final void reset() {
		super.reset();
		// Reusing an effect replays it from the start each time it is reset.
		this.sprite.start(0);
	}

	@Override
	public final void onUpdate() {
		// Advancing before the check means the update that reaches maxFrames also removes the
		// effect.
		this.sprite.advance();

		if (!this.sprite.isPlaying()) {
			GameScene.current.removeEntity(this);
		}
	}

	@Override
	public final void checkCatch() {
		int x = this.sprite.posX;
		int y = this.sprite.posY;

		if (GameScene.isInRange(x, y, 5505024)) {
			GameScene.registerSprite(this.sprite, this.sprite.getLayer());
		}
	}

	@Override
	public final Prototype newInstance() {
		return new Effect();
	}

	@Override
	public final Prototype clone() {
		return cloneFrom(PROTOTYPE, this);
	}

	@Override
	protected final void copyFrom(Prototype other) {
		super.copyFrom((Effect) other);
	}

	public static Effect obtain() {
		return (Effect) PROTOTYPE.allocate();
	}

}
