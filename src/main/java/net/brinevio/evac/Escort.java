/*
 * An aura that rides on the player ship for a countdown of ticks, spinning its sprite at the
 * ship's position and killing units that come within 63 pixels when it gets message 5. Every third
 * kill shows the next alarm line. reset starts a looping sound; pause and resume stop and restart
 * it, and it stops when lifetime runs out and the entity removes itself. Bounds are a square of
 * radius 63 pixels around the ship.
 */
package net.brinevio.evac;

public final class Escort extends Actor2 {
	/**
	 * Ticks left to live, counted down once per onUpdate; other code adds to it, and at zero or
	 * below the escort leaves the scene.
	 */
	int lifetime;
	private int spin;
	private Animation sprite;
	private int hitCount;
	
	@Override
	public void reset() {
		super.reset();
		visible = true;
		setHitBox(0, 2);
		sprite = new Animation();
		sprite.setDepth(1);
		sprite.setFrames(mojo.Sprite.get(0));
		spin = 0;
		
		hitCount = 0;
		loopSound = ((SoundEffect)mojo.Prototype.lookup(87)).getSound();
		loopSound.setLooping(true);
		loopSound.play();
	}
	
	@Override
	public void pause() {
		loopSound.stop();
	}
	
	@Override
	public void resume() {
		loopSound.play();
	}
	
	private mojo.Sound loopSound;
	
	@Override
	public void onUpdate() {
		lifetime--;
		
		if (lifetime <= 0) {
			// The loop is stopped before removal, or it would keep playing after the escort is
			// gone.
			loopSound.stop();
			GameScene.current.removeEntity(this);
			return;
		}
		PlayerShip p = GameScene.current.hud;
		
		int px = p.posX;
		int py = p.posY;
		
		spin += 4575;
		sprite.setRotationFlip(spin);
		sprite.setPosition(px, py);

		// Ship positions are 16.16 fixed point, so shifting right by 16 gives whole pixels.
		setBounds(px >> 16, py >> 16, 63);
	}
	
	@Override
	public void updateBounds() {
		PlayerShip p = GameScene.current.hud;
		
		int px = p.posX;
		int py = p.posY;
		setBounds(px >> 16, py >> 16, 63);
	}
	
	private void setBounds(int px, int py, int radius) {
		this.left = px - radius;
		this.top = py - radius;
		this.right = px + radius;
		this.bottom = py + radius;
	}
	
	public void onMessage(int m, Object p1) {
		if (m == 5) {
			Unit u = (Unit)p1;
			PlayerShip p = GameScene.current.hud;
			
			int dx = (p.posX - u.m_x)>>16;
			int dy = (p.posY - u.m_y)>>16;
			
			int radius = 63;
			// The squared pixel distance is compared with 63 squared (3969), so no square root is
			// needed.
			if (dx * dx + dy * dy < (radius*radius)) {
				u.die();
				hitCount++;
				if (hitCount >= 3 &&  hitCount % 3 == 0) {
					Strings strings = (Strings)mojo.Prototype.lookup(120);
					
					String[] alarms = strings.lines;
					int nextAlarm = Math.min(hitCount/3 - 1, alarms.length - 1);
					GameScene.current.showMessage(alarms[nextAlarm], 60);
				}
			}
		}
	}

	@Override
	public void checkCatch() {
		
		// blinks during the last 40 ticks
		if (lifetime < 40 && (lifetime&0x4) == 0) {
			return;
		}
		
		// Under the 40-tick limit, (lifetime & 4) makes the sprite skip 4 ticks out of every 8.
		GameScene.registerSprite(sprite, 3);
	}
}
