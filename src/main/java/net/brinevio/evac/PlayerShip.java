/*
 * The player's piece on a grid of 42-pixel tiles, with positions in 16.16 fixed point. Steering
 * comes from held keys or from a touch pad around a shared aim point. onUpdate runs the modes
 * listed under mode: stepping toward a tile-centre goal, pushing a walker, sitting caught on a
 * pickup, or waiting to fail or to complete. Collected pieces score and raise a multiplier that
 * decays back to a floor. Hits wear down a countdown and then lives. Bonuses feed the Escort, the
 * Hunter charges and a timed ghost state. The camera is clamped after every update.
 */
package net.brinevio.evac;

public final class PlayerShip extends Actor {
	private int speed;
	private int baseSpeed;
	private int mode;
	// 0 - idle
	// 1 - moving on the grid
	// 2 - pushing a walker
	// 3 - caught by a pickup
	// 4 - destroyed, waiting to fail the level
	// 5 - exited the level, waiting to complete it
	
	private int steerBits;
	/**
	 * steerBits holds one bit per held key: 0x8 up, 0x10 down, 0x20 left, 0x40 right. steerMask is
	 * the newest press, or all still-held bits after a release.
	 */
	private int steerMask;
	
	/**
	 * goalX and goalY are the 16.16 centre of the target tile; gridX and gridY are that tile's
	 * indices.
	 */
	private int goalX;
	private int goalY;
	private int gridX;
	private int gridY;
	
	public boolean isLatched() {
		return mode >= 3;
	}
	
	private GlowSprite glow = new GlowSprite();
	private Escort auraBonus = new Escort();
	private Hunter shockBonus = new Hunter();
	private Canvas aimOffset = new Canvas();
	
	/**
	 * Screen-pixel centre of the touch pad. It is static, so it is shared by every ship and by the
	 * camera limits.
	 */
	static int aimX;
	static int aimY;

	private static int margin;
	/**
	 * deadZoneSq is margin squared; touches closer than margin to the aim point do not steer.
	 */
	private static int deadZoneSq;
	
	private LevelBoard map;
	/**
	 * Hits still to absorb before a life is lost; it is refilled to baseSpeed, which load sets to
	 * 10.
	 */
	private int bonusCountdown;
	private int maxStep;
	private int resetTimer;
	/**
	 * The multiplier is in tenths, so 10 means 1x. multiplierFloor is the highest multiple of 50
	 * reached, never below 10, and decay stops at it.
	 */
	int multiplier;
	private int multiplierFloor;
	private int animState;
	private int animTimer;
	private Animation sprite;
	
	/**
	 * Indexed by directionIndex: 0 right, 1 down, 2 left, 3 up.
	 */
	private static int[] directionMasks = {
		0x40,
		0x10,
		0x20,
		0x8,
		};
	/**
	 * Unit vectors in 16.16, in the same order as directionMasks, two ints per direction.
	 */
	private static int[] directionVectors = {
		1<<16,0,0,1<<16,
		-1<<16,0,0,-1<<16
	};
	
	private boolean ghostActive;
	private int ghostStart;
	private int ghostEnd;
	private mojo.Curve ghostScales;

	private mojo.Curve ghostColors;
	private mojo.Sound ghostLoop;
	private boolean auraActive;
	private int auraEnd;
	private mojo.Curve auraColors;
	private int gameOverTime;
	private Pickup chasedTarget;
	
	private int aimDirection;
	private mojo.Image aimSprite;
	private mojo.Image reticle;
	
	private int inputMode;
	// 0 - normal controls
	// 1 - calibration
	// 2 - moving the touch control

	@Override
	public void reset() {
		super.reset();
		map = GameScene.current.level;
		visible = true;
		setHitBox(1,2);
		mode = 0;
		steerBits = steerMask = 0;
		resetState();
		resetSteer();
		
		ghostActive = false;
		ghostStart = ghostEnd = 0;
		ghostScales = (mojo.Curve)mojo.Prototype.lookup(3);
		ghostColors = (mojo.Curve)mojo.Prototype.lookup(2);
		ghostLoop = ((SoundEffect)mojo.Prototype.lookup(101)).getSound();
		ghostLoop.setLooping(true);
		
		auraActive = false;
		auraEnd = 0;
		
		auraColors = (mojo.Curve)mojo.Prototype.lookup(5);
		
		
		shockBonus.charges = 0;
		auraBonus.lifetime = 0;
		glow.onEnter();
		glow.setFrameIndex(0xffcc00ff);
		glow.setPosition(posX, posY);
		

		sprite = (Animation)body;
		sprite.setFrameIndex(-1);
		animState = 0;
		animTimer = 20;
		
		lives = 3;
		// A finished level select gives one extra life.
		if (LevelSelectScreen.instance.isFinished()) {
			lives = 4;
		}
		bonusCountdown = baseSpeed;
		
		multiplierFloor = 10;
		multiplier = 10;
	
		aimDirection = -1;
		aimSprite = Resources.getImage(10);
		reticle = Resources.getImage(11);
		aimSprite.setColor(-1);
		reticle.setColor(-1);
		
		resetCamera();
	}
	
	@Override
	public void pause() {
		// The ghost loop only plays while ghosting, so only then is it paused or resumed.
		if (ghostActive) {
			ghostLoop.stop();
		}
	}
	
	@Override
	public void resume() {
		if (ghostActive) {
			ghostLoop.play();
		}
	}
	
	public void pressSteer(int key) {
		// Java uses only the low 5 bits of a shift count, so keys of 32 and up would alias low
		// bits; they are ignored.
		if (key < 32) {
			steerBits |=  1<<key;
			// Only the newest key goes into the mask, so the last press decides the axis in
			// stepGrid.
			steerMask = 1<<key;
		}
	}
	
	public void releaseSteer(int key) {
		if (key < 32) {
			steerBits &= ~(1<<key);
			steerMask = steerBits;
		}
	}
	
	/**
	 * Reads dx and dy from the held keys. When the ship is centred, it first tries to push or
	 * pull. Otherwise it zeroes each axis whose neighbour tile has testFlags (7, or 3 while
	 * ghosting) and keeps one axis. It picks the next tile within one of the current tile and sets
	 * a new goal only if that tile is free.
	 */
	private void stepGrid() {
		int dx = ((steerBits & 64) != 0 ? 1 : 0) - ((steerBits & 32) != 0 ? 1 : 0);
		int dy = ((steerBits & 16) != 0 ? 1 : 0) - ((steerBits & 8) != 0 ? 1 : 0);
		
		int px = posX >> 16;
		int py = posY >> 16;
		
		int tx = px/42;
		int ty = py/42;
		
		boolean centered = (posX == goalX && posY == goalY);
		
		// pushing or triggering is only tried while centered on a tile
		if (!centered || !handleBlock(dx, dy)) {
			int testFlags = 7;
			
			if (isGhosting()) {
				testFlags = 3;
			}
			
			if (map.hasFlag(tx + dx, ty, testFlags)) {
				dx = 0;
			}
			if (map.hasFlag(tx, ty + dy, testFlags)) {
				dy = 0;
			}
			
			// keep a single axis of movement
			if (((dx & 1) ^ (dy & 1)) == 0) {
				// Holding right and down with down pressed last gives steerMask 0x10, which has no
				// left or right bits, so dx drops and the ship moves down.
				if ((steerMask & 96) == 0) {
					dx = 0;
				} else {
					dy = 0;
				}
			}
			int nextX = RandomUtil.clamp(gridX + dx, tx - 1, tx + 1);
			int nextY = RandomUtil.clamp(gridY + dy, ty - 1, ty + 1);
			
			int px2 = nextX * 42 + 21;
			int py2 = nextY * 42 + 21;
			// If an axis has no input and its stale grid target lies a whole tile away, that axis
			// snaps to the current tile centre. With px 100 (tile 2) and gridX 3, px2 is 147;
			// |147-100| = 47 is at least 42, so px2 becomes 105.
			if (dx == 0 && Math.abs(px2 - px) >= 42) {
				// reject
				px2 = tx * 42 + 21;
			} else {
				tx = nextX;
			}
			if (dy == 0 && Math.abs(py2 - py) >= 42) {
				// reject
				py2 = ty * 42 + 21;
			} else {
				ty = nextY;
			}

			// A blocked destination keeps the previous goal unchanged.
			if (!map.hasFlag(tx, ty, testFlags)) {
				gridX = tx; 
				gridY = ty;
				goalX = (px2 << 16);
				goalY = (py2 << 16);
			}
		}
	}

	/**
	 * Works only when exactly one axis is non-zero. A walker in the neighbour tile moves one tile
	 * further, unless any flag (mask -1) is set there. The ship then follows into the walker's
	 * tile at the walker's speed in mode 2. A SlideBlock is pulled instead. Either case returns
	 * true, and stepGrid then skips normal movement.
	 */
	private boolean handleBlock(int dx, int dy) {
		if (((dx & 1) ^ (dy & 1)) == 0) {
			return false;
		}
		
		int tx = tileX;
		int ty = tileY;
		
		Actor2 e = map.getOccupant(tx + dx, ty + dy);
		if (e instanceof Walker) {
			Walker u = (Walker)e;
			if (map.hasFlag(tx + dx * 2, ty + dy * 2, -1)) {
				return false;
			}
			u.moveTo(tx + dx * 2, ty + dy * 2);
			
			gridX = tx + dx;
			gridY = ty + dy;
			
			goalX = ((gridX * 42) + 21 ) << 16;
			goalY = ((gridY * 42) + 21 ) << 16;
			mode = 2;
			maxStep = u.speed;
			return true;
		} else if (e instanceof SlideBlock) {
			SlideBlock el = (SlideBlock)e;
			el.pull();
			return true;
		}
		return false;
	}
	
	public void applySteerVector(int vx, int vy) {
		// The vector is scaled by 80/65536. A squared length under 16 does nothing. Under 256, the
		// input only cancels steering: it clears an axis when adding the new direction would hold
		// both opposite bits. Example: mask 0x40 with a short leftward vector gives 0x60, so
		// steerMask becomes 0. Longer vectors set the direction outright.
		vx = vx * 80 >> 16;
		vy = vy * 80 >> 16;
		int lsq = vx*vx + vy*vy;
		if (lsq < 16) {
			return;
		}
		if (lsq < 16*16) {
			if (steerMask != 0) {
				int d = directionIndex(vx, vy);
				int m = steerMask;
				m |= directionMasks[d];
				if ( (m & (0x8 + 0x10)) == (0x8+0x10)) {
					steerMask &= ~(0x8+0x10);
				}
				if ( (m & (0x20 + 0x40)) == (0x20+0x40)) {
					steerMask &= ~(0x20+0x40);
				}
			}
		} else {
			int d = directionIndex(vx, vy);
			steerMask = directionMasks[d];
			steerBits = steerMask;
		}
	}
	
	private void moveTowardGoal() {
		// Each axis moves at most maxStep per tick and lands exactly on the goal once within
		// reach; the tile is then recomputed from pixels.
		posX += RandomUtil.clamp(goalX - posX, -maxStep, maxStep);
		posY += RandomUtil.clamp(goalY - posY, -maxStep, maxStep);
		tileX = (posX>>16)/42;
		tileY = (posY>>16)/42;
	}
	
	public void onTouchDown(int touchX, int touchY) {
		if (inputMode == 0) {
			aimDirection = -1;
			if (trySteer(touchX, touchY)) {
				// Only a touch inside the dead zone sets the touch timeout 30 frames ahead;
				// steering touches clear it to -1 in trySteer.
				GameScene.touchTimeoutFrame = GameScene.frameCounter + 30;
			}
		} else if (inputMode == 1) {
			// During calibration, the first touch starts moving the pad, and onTouchMove then
			// places it under the finger.
			inputMode = 2;
			onTouchMove(touchX, touchY);
		}
	}
	
	public void onTouchMove(int touchX, int touchY) {
		if (inputMode == 0) {
			trySteer(touchX, touchY);
		} else if (inputMode == 2) {
			// The pad stays at least two margins from the sides and the bottom, and within the
			// lower half of the screen.
			int offset = margin * 2;
			aimX = RandomUtil.clamp(touchX, offset, GameScene.screenWidth - offset);
			aimY = RandomUtil.clamp(touchY, GameScene.screenHeight/2, GameScene.screenHeight - offset);
		}
	}
	
	public void releaseAll() {
		steerBits = steerMask = 0;
		aimDirection = -1;
		
		if (inputMode == 2) {
			inputMode = 0;
			GameScene.current.resetBanner();
			// The camera limits depend on aimX and aimY, so they are rebuilt once the pad has
			// moved.
			resetCamera();
		}
	}
	
	private static int directionIndex(int vx, int vy) {
		int angle = mojo.FixedMath.atan2(vy << 16, vx <<16) * 1024 / 205888;
		// Adding 256 and dividing by 512 splits the 2048-unit circle into four sectors, each
		// centred on its axis. An angle of 0 gives index 0 (right).
		int di = (angle + 256 + 2048) % 2048 / 512;
		return di;
	}
	
	public void startCalibration() {
		inputMode = 1;
		Sounds.play(88);
		
		GameScene.current.showMessage("CALIBRATING", 30000);
	}

	private boolean trySteer(int touchX, int touchY) {
		int vx = touchX - aimX;
		int vy = touchY - aimY;
		// A touch inside the dead zone keeps the current steering and returns true.
		if (vx*vx + vy*vy < deadZoneSq) {
			return true;
		}
		GameScene.touchTimeoutFrame = -1;
		int angle = mojo.FixedMath.atan2(vy << 16, vx <<16) * 1024 / 205888;
		angle = Math.abs(angle);
		
		// Bands 241-271 and 753-783 lie within 15 units of the sector edges at 256 and 768.
		// Touches there leave the steering as it was.
		if (angle > 241 && angle < 271) {
			return false;
		}
		if (angle > 753 && angle < 783) {
			return false;
		}
		
		angle = mojo.FixedMath.atan2(vy << 16, vx <<16) * 1024 / 205888;
		angle += 256;
		int di = (angle + 2048) % 2048 / 512;
		
		steerMask = directionMasks[di];
		steerBits = steerMask;
		aimDirection = di;

		return false;
	}
	
	public void drawTouchControls() {
		// No direction draws the plain reticle; otherwise the arrow is rotated by that direction's
		// unit vector.
		if (aimDirection == -1) {
			reticle.draw(aimX, aimY, 48);
		} else {
			int dx = directionVectors[aimDirection * 2 + 0];
			int dy = directionVectors[aimDirection * 2 + 1];

			aimOffset.setRotation(dx, dy);
			aimSprite.drawTransformed(aimX, aimY, 48, aimOffset);
		}
	}

	
	@Override
	public void onUpdate() {
		switch (mode) {
		case 0:
			break;
		case 1:
			stepGrid();
			moveTowardGoal();
			int px = posX >> 16;
			int py = posY >> 16;
			int tx = px / 42;
			int ty = py / 42;
			
			// Collecting a piece scores and raises the multiplier; every other moving tick lets it
			// decay.
			if (map.collectPiece(tx, ty)) {
				onAuraCollected();
			} else {
				decayMultiplier();
			}
			break;
		case 2:
			moveTowardGoal();
			// Within one step of the goal, the push is tried again in the held direction. If
			// nothing is pushed, normal movement resumes at the ship's own speed.
			if (Math.abs(goalX - posX) < maxStep && Math.abs(goalY - posY) < maxStep) {
				
				boolean blocked = handleBlock(((steerBits & 64) != 0 ? 1 : 0) - ((steerBits & 32) != 0 ? 1 : 0), 
						((steerBits & 16) != 0 ? 1 : 0) - ((steerBits & 8) != 0 ? 1 : 0));
				
				if (!blocked) {
					mode = 1;
					maxStep = speed;
					
					stepGrid();
				}
			}
			break;
		case 3:
			stepGrid();
			
			decayMultiplier();
			
			// While the goal stays on the pickup, the ship waits. Once steering moves the goal
			// away, the pickup is released, and bonuses removed when it was caught are added back
			// if any remain.
			if (posX == goalX && posY == goalY) {
				break;
			} else {
				chasedTarget.unhighlight();
				chasedTarget = null;
				mode = 1;
				
				moveTowardGoal();
				
				if (auraCount() > 0) {
					GameScene.current.addEntity(auraBonus);
				}
				if (shockCount() > 0) {
					GameScene.current.addEntity(shockBonus);
				}
			}
			break;
		case 4:
			// Waits 60 frames after the last life before failing the level.
			if (GameScene.frameCounter <= gameOverTime) {
				break;
			}
			GameScene.current.removeEntity(this);
			GameScene.current.fail();
			return;
			
		case 5:
			if (GameScene.frameCounter > exitTime) {
				// Setting exitTime to Integer.MAX_VALUE makes complete() run only once. The early
				// return skips animation and camera updates.
				exitTime = Integer.MAX_VALUE;
				GameScene.current.complete();
			}
			return;
		}
		
		// Animation priority is aura (5), push (4), left (2), right (3). Idle ticks blink: state 1
		// lasts 5 ticks and state 0 a random 10 to 50.
		if (auraActive) {
			
			animState = 5;
			animTimer = 0;
			
		} else if (mode == 2) {
			
			animState = 4;
			animTimer = 0;
			
		} else if ((steerMask & 32) != 0) {
			
			animState = 2;
			animTimer = 0;
			
		} else if ((steerMask & 64) != 0) {
			
			animState = 3;
			animTimer = 0;
			
		} else {
			animTimer--;
			if (animTimer <= 0) {
				if (animState == 0) {
					animState = 1;
					animTimer = 5;
				} else {
					animState = 0;
					animTimer = RandomUtil.randomInRange(10, 50);
				}
			}
		}

		if (auraActive) {
			if (GameScene.frameCounter > auraEnd) {
				auraActive = false;
				glow.setFrameIndex(0xffcc00ff);
			} else {
				// t counts frames since the 90-frame aura began, wrapped to the curve length. The
				// first curve value, a 16.16 fraction, becomes alpha over white: 32768 gives 127,
				// so c is 0x7fffffff.
				int t = 90 - (auraEnd - GameScene.frameCounter);
				t = t % auraColors.length();
				int[] cv = auraColors.valueAt(t);
				int ca = (int)(255 * cv[0] >> 16 );
				int c = 0xffffff | (ca <<24);
				sprite.setFrameIndex(c);
				glow.setFrameIndex(c);
			}

		} else if (ghostActive) {
			if (GameScene.frameCounter > ghostEnd) {
				ghostActive = false;
				// When ghosting ends, the frame index goes back to -1, the scale to 1.0 (65536),
				// and the loop stops.
				sprite.setFrameIndex(-1);
				sprite.setScale(65536, 65536);
				ghostLoop.stop();
			} else {
				int t = GameScene.frameCounter - ghostStart;

				t %= ghostColors.length();
				int[] cv = ghostColors.valueAt(t);
				int ca = (int)(255 * cv[0] >> 16 );
				
				int c = 0xffffff | (ca <<24);
				
				sprite.setFrameIndex(c);
				
				t = GameScene.frameCounter - ghostStart;
				t %= ghostScales.length();
				int[] sv = ghostScales.valueAt(t);
				sprite.setScale(sv[0], sv[1]);
			}
		}

		sprite.setPosition(posX, posY);
		glow.setPosition(posX, posY);
		
		updateBounds();
		updateCamera();
	}
	
	/**
	 * 16.16 fixed-point position and the tile that contains it.
	 */
	int posX, posY, tileX, tileY;
	
	final void resetCamera() {
		LevelBoard level = GameScene.current.level;
		int worldWidth = level.width*42;
		int worldHeight = level.height*42;
		
		GameScene.cameraMinY = 0;
		// This works out to worldHeight - aimY. A world 840 pixels tall with aimY 400 allows 440
		// pixels of scroll, so the bottom rows can rise above the pad.
		GameScene.cameraMaxY = Math.max(0, (worldHeight - GameScene.screenHeight) + (GameScene.screenHeight - aimY)) << 16;
		
		// A pad on the left half lets the camera scroll left past 0 by aimX; a pad on the right
		// limits scrolling at the right edge by aimX instead.
		if (aimX < GameScene.screenWidth / 2) {
			GameScene.cameraMinX = -aimX<<16;
			GameScene.cameraMaxX = Math.max(0, worldWidth - GameScene.screenWidth) << 16;
		} else {
			GameScene.cameraMinX = 0;
			GameScene.cameraMaxX = Math.max(0, worldWidth - aimX) << 16;
		}
		updateCamera();
	}
	
	private void updateCamera() {
		// screenWidth << 15 is half the screen in 16.16, so the ship is centred within the limits.
		GameScene.offsetX = RandomUtil.clamp(posX - (GameScene.screenWidth << 15),
				GameScene.cameraMinX, GameScene.cameraMaxX);
		GameScene.offsetY = RandomUtil.clamp(posY - (GameScene.screenHeight << 15),
				0, GameScene.cameraMaxY);
	}

	public void onAuraCollected() {
		resetTimer = 60;
		// multiplier * 10 / 10 equals multiplier, so 1x scores 10. resetTimer holds off decay for
		// 60 ticks.
		int pointsGained = multiplier * 10/10;
		GameScene.current.addScore(pointsGained);
		addMultiplier(1);
	}
	
	private void decayMultiplier() {
		resetTimer--;
		// After the hold, one tenth is lost every 30 ticks, never below the floor.
		if (resetTimer <= 0) {
			resetTimer = 30;
			multiplier = Math.max(multiplierFloor, multiplier - 1);
		}
	}
	
	public void addMultiplier(int amount) {
		multiplier += amount;
		// A multiplier of 57 gives a floor of 50, and the banner reads "5x MULTIPLIER". Any change
		// of floor shows the banner.
		int newFloor = Math.max(10, multiplier/50*50);
		if (multiplierFloor != newFloor) {
			multiplierFloor = newFloor;
			
			mojo.Utf8Codec s = Sounds.pool;
			// Sounds.pool is a shared text buffer, so it is cleared before reuse.
			s.clear();
			mojo.NumberFormat.appendInt(s, multiplierFloor/10);
			s.appendChar('x');
			s.appendChar(' ');
			s.appendString("MULTIPLIER");
			
			GameScene.current.drawBanner(s, 60);
			Sounds.play(108);
		}
	}
	
	@Override
	public void onMessage(int type, Object arg) {
		if (type == 5) {
			Actor2 e = (Actor2)arg;
			// Only senders with hit bit 2 count. A live unit within 21 pixels (441 = 21 squared)
			// hurts, unless the ship is latched. super still gets every message.
			if ((e.hitBits & 0xffff & 2) != 0) {
				Unit u = (Unit)e;
				if (!isLatched() && !u.isDead()) {
					int dx = posX - u.m_x >> 16;
					int dy = posY - u.m_y >> 16;
					if (dy * dy + dx * dx < 441) {
						loseLife(1);
					}
				}
			}
		}
		super.onMessage(type, arg);
	}
	
	private void loseLife(int amount) {
		// Aura or ghost time blocks all damage. Each hit spends the countdown, and at 10 a life
		// goes every tenth hit. The last life drops the bonuses, spawns an effect and enters mode
		// 4. Any other life loss refills the countdown, gives 90 frames of aura and resets the
		// multiplier to 1x.
		if (!hasAura() && !isGhosting()) {
			bonusCountdown--;

			if (lives > 0 && bonusCountdown <= 0) {
				lives--;
				
				if (lives == 0) {
					
					dropBonuses();
					
					Effect e = Effect.obtain();
					e.init(10, posX, posY, 3, RandomUtil.randomUpTo(205888), 0xffcc00ff);
					GameScene.current.addEntity(e);
					
					mode = 4;
					gameOverTime = GameScene.frameCounter + 60;
					
					Sounds.play(100);
					Sounds.vibrate(500);
				} else {
					bonusCountdown = baseSpeed;
					
					auraActive = true;
					auraEnd = GameScene.frameCounter + 90;
					Sounds.play(106);
					
					multiplier = 10;
					multiplierFloor = 10;
					Sounds.vibrate(300);
				}
			}
		}
	}

	private void dropBonuses() {
		if (auraBonus.isInScene()) {
			GameScene.current.removeEntity(auraBonus);
		}
		if (shockBonus.isInScene()) {
			GameScene.current.removeEntity(shockBonus);
		}
		
	}
	
	public void onHit() {
		loseLife(1);
	}

	private int exitTime;

	public void onExit(LevelExit pickup) {
		dropBonuses();
		// Scores 100 times the multiplier, so 1000 at 1x. The text sits 2752512 (42 << 16), one
		// tile above the exit.
		int pointsGained = multiplier * 1000/10;
		GameScene.current.addScore(pointsGained);
		
		GameScene.current.createTextAt(pointsGained, pickup.body.posX, pickup.body.posY - 2752512, 15).alpha /= 2;
		
		mode = 5;
		exitTime = GameScene.frameCounter + 50;
		
		Entity exit = pickup.getBody();
		
		posX = exit.getPosX();
		posY = exit.getPosY();
		
	}
	
	public void onCaught(Pickup p) {
		if (mode == 3) return;

		
		Entity b = p.getBody();
		// The ship is only caught when exactly on the pickup body. The catch costs 1x of
		// multiplier, down to the floor, and removes the active bonuses.
		if (posX == b.getPosX() && posY == b.getPosY()) {
			
			mode = 3;
			chasedTarget = p;
			p.highlight();
			
			multiplier = Math.max(multiplierFloor, multiplier - 10);
			dropBonuses();
		}
	}

	public void applyBonus(Bonus b) {
		int t = b.type;
		int v = b.amount;
		
		if (LevelSelectScreen.instance.isFinished()) { 
			// A finished level select adds 25%: 120 becomes 150.
			v = 125 * v / 100;
		}
		
		int s;

		mojo.Utf8Codec text = Sounds.pool;
		text.clear();
		
		switch (t) {
		case 0:
			// Aura amounts are ticks of Escort lifetime, and the banner shows them in units of 30.
			auraBonus.lifetime += v;
			if (!auraBonus.isInScene()) {
				GameScene.current.addEntity(auraBonus);
			}
			
			s = v/30;
			
			mojo.NumberFormat.appendInt(text, s);
			text.appendChar('x');
			text.appendChar(' ');
			text.appendString("AURA BONUS");
			
			GameScene.current.drawBanner(text, 60);
			break;
		case 1:
			Sounds.play(88);
			shockBonus.charges += v;
			if (!shockBonus.isInScene()) {
				GameScene.current.addEntity(shockBonus);
			}
			
			mojo.NumberFormat.appendInt(text, v);
			text.appendChar('x');
			text.appendChar(' ');
			text.appendString("SHOCK BONUS");
			
			GameScene.current.drawBanner(text, 60);
			
			break;
		case 2:
			// ghostStart resets only when ghosting starts, so the curves keep their phase while
			// time stacks. With 100 frames left and v 90, ghosting ends 190 frames from now.
			if (!ghostActive) {
				ghostStart = GameScene.frameCounter;
			}
			ghostActive = true;
			ghostEnd = Math.max(ghostEnd + v, GameScene.frameCounter + v);
			
			ghostLoop.play();
			
			s = v/30;
			
			mojo.NumberFormat.appendInt(text, s);
			text.appendChar('x');
			text.appendChar(' ');
			text.appendString("GHOST BONUS");
			
			GameScene.current.drawBanner(text, 60);
			break;
		}
		
		b.consume();
	}
	
	public void resetSteer() {
		steerMask = 0;
		steerBits = 0;
		aimDirection = -1;
	}
	
	public void resetState() {
		mode = 1;
		maxStep = speed;
	}

	@Override
	public void load(mojo.DataReader r) {
		super.load(r);
		// speed is the stored short doubled. It is also maxStep while moving.
		speed = r.readShort() * 2;
		baseSpeed = 10;
	}

	@Override
	public void checkCatch() {
		// The ship is not drawn once caught, destroyed or exited (mode 3 and above).
		if (mode < 3) {
			GameScene.registerSprite(glow, 1);
			sprite.setCurrentFrame(animState);
			GameScene.registerSprite(sprite, 2);
		}
	}
	
	@Override
	public mojo.Prototype newInstance() {
		return new PlayerShip();
	}
	
	@Override
	public mojo.Prototype clone() {
		return cloneFrom(prototype, this);
	}
	
	@Override
	protected void copyFrom(mojo.Prototype source) {
		PlayerShip p = (PlayerShip)source;
		copyBase(p);
	}
	
	private void copyBase(PlayerShip p) {
		speed = p.speed;
		baseSpeed = p.baseSpeed;
		super.copyFrom(p);
	}
	
	public void setPlayer(PlayerShip m) {
		copyBase(m);
		speed = m.speed;
		
		// The body position is snapped to the centre of its tile: pixel x 100 gives tile 2 and
		// centre 105.
		gridX = (body.getPosX()>>16)/42;
		gridY = (body.getPosY()>>16)/42;
		goalX = (gridX * 42 + 21) << 16;
		goalY = (gridY * 42 + 21) << 16;
		posX = goalX;
		posY = goalY;
		tileX = gridX;
		tileY = gridY;
		body.setPosition(posX, posY);
	}
	
	private static mojo.Prototype prototype = new PlayerShip();
	
	public boolean isGhosting() {
		return GameScene.frameCounter < ghostEnd;
	}
	
	public boolean hasAura() {
		return GameScene.frameCounter < auraEnd;
	}
	
	public int auraCount() {
		// Rounds up in units of 30 ticks: 31 gives 2, and 0 or less gives 0.
		return Math.max(0, auraBonus.lifetime + 29) / 30;
	}
	
	public int ghostCount() {
		return Math.max(0, ghostEnd - GameScene.frameCounter + 29) / 30;
	}
	
	public int shockCount() {
		return Math.max(0, shockBonus.charges);
	}

	int lives;
	
	public static void setAimPoint(int px, int py) {
		int offset = margin * 2;
		aimX = RandomUtil.clamp(px, offset, mojo.Application.width - offset);
		aimY = RandomUtil.clamp(py, mojo.Application.height/2, mojo.Application.height - offset);
	}
	
	public static void calibrateScreen() {
		int x = 0;
		int y = 0;
		if (mojo.Platform.screenWidth() >= 1024) {
			x = 110;
			y = 225;
		} else {
			x = 190;
			y = 210;
		}
		
		aimX = x;
		aimY = EvacGame.height - y;
		
		// margin is 20 scaled by dpi/132 and by the ratio of game width to screen width. Example:
		// 264 dpi with equal widths gives 40.
		margin = (EvacGame.width * mojo.Platform.screenDpi() * 20/(mojo.Platform.screenWidth()*132));
		deadZoneSq = margin*margin;
	}
}
