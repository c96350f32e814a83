package net.brinevio.evac;

import mojo.GameObject;
import mojo.Sprite;

/**
 * Hunter stays centred on the player. Each shot against a unit spends one cooldown charge and
 * replays its sprite.
 */
public final class Hunter extends Actor2 {

	int cooldown;

	private Animation sprite;

	public Hunter() {

	}

	@Override
	public final void reset() {
		super.reset();
		visible = true;
		setPosition(0, 2);
		sprite = new Animation();
		sprite.setDepth(1);
		sprite.setFrames(Sprite.get(17));
	}

	@Override
	public final void onUpdate() {
		PlayerShip player = GameScene.current.hud;
		int posX = player.posX;
		int posY = player.posY;
		// Positions are 16.16 fixed point, so the shift takes the whole part. The box reaches 126
		// units each side, 252 wide.
		setBoundsAround(posX >> 16, posY >> 16, 126);

		// While the sprite plays it follows the player. Once it has stopped and cooldown is zero
		// or below, the hunter removes itself.
		if (sprite.isPlaying()) {
			sprite.advance();
			sprite.setPosition(posX, posY);
		} else if (cooldown <= 0) {
			GameScene.current.removeEntity(this);
		}
	}

	@Override
	public final void followPlayer() {
		PlayerShip player = GameScene.current.hud;
		setBoundsAround(player.posX >> 16, player.posY >> 16, 126);
	}

	private void setBoundsAround(int x, int y, int r) {
		left = x - r;
		top = y - r;
		right = x + r;
		bottom = y + r;
	}

	@Override
	public final void onMessage(int what, Object data) {
		switch (what) {
		case 5:
			// With no charges left, collision messages are ignored.
			if (cooldown > 0) {
				Unit unit = (Unit) data;
				if (!unit.isRetreating()) {
					PlayerShip player = GameScene.current.hud;
					// Tiles are 42 units wide: a unit at x = 100 << 16 is in tile 2.
					int tx = (unit.posX >> 16) / 42;
					int ty = (unit.posY >> 16) / 42;
					if (GameScene.current.level.hasClearPath(player.tileX,
							player.tileY, tx, ty)) {
						int dir = ((tx - player.tileX) == 0) ? 0 : 102944;
						Slider effect = Slider.obtain();
						effect.init(18, player.posX, player.posY, unit.posX,
								unit.posY, 1651507, dir);
						effect.setTarget((GameObject) unit);
						GameScene.current.addEntity(effect);
						unit.startRetreat();
						cooldown--;
						sprite.start(0);
						Sounds.deactivate(114);
					}
				}
			}
			break;
		}
	}

	@Override
	public final void onRender() {
		if (sprite.isPlaying()) {
			GameScene.registerSprite(sprite, 3);
		}
	}

}
