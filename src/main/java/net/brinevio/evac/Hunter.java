package net.brinevio.evac;

import mojo.DataReader;
import mojo.Prototype;
import mojo.Sprite;

/**
 * Hunter stays centred on the player. Each shot against a unit spends one charge and
 * replays its sprite.
 */
public final class Hunter extends Actor2 {

	int charges;

	private Animation sprite;

	public Hunter() {

	}

	@Override
	public final void reset() {
		super.reset();
		visible = true;
		setHitBox(0, 2);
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

		// While the sprite plays it follows the player. Once it has stopped and charges is zero
		// or below, the hunter removes itself.
		if (sprite.isPlaying()) {
			sprite.advance();
			sprite.setPosition(posX, posY);
		} else if (charges <= 0) {
			GameScene.current.removeEntity(this);
		}
	}

	@Override
	public final void updateBounds() {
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
			if (charges > 0) {
				Unit unit = (Unit) data;
				if (!unit.isRetreating()) {
					PlayerShip player = GameScene.current.hud;
					// Tiles are 42 units wide: a unit at x = 100 << 16 is in tile 2.
					int tx = (unit.m_x >> 16) / 42;
					int ty = (unit.m_y >> 16) / 42;
					if (GameScene.current.level.hasClearPath(player.tileX,
							player.tileY, tx, ty)) {
						int dir = ((tx - player.tileX) == 0) ? 0 : 102944;
						Slider effect = Slider.obtain();
						effect.init(18, player.posX, player.posY, unit.m_x,
								unit.m_y, 1651507, dir);
						effect.setTarget(unit);
						GameScene.current.addEntity(effect);
						unit.startRetreat();
						charges--;
						sprite.start(0);
						Sounds.play(114);
					}
				}
			}
			break;
		}
	}

	@Override
	public final void checkCatch() {
		if (sprite.isPlaying()) {
			GameScene.registerSprite(sprite, 3);
		}
	}

}

/**
 * A slide block: the ship bumps it and it slides away until something stops it.
 */
final class SlideBlock extends Actor {
   private static int[] neighborBuf = new int[4];
   private static Prototype prototype = new SlideBlock();
   private Animation animation;
   private int speed;
   private int pixelX;
   private int pixelY;
   private LevelBoard map;
   private int state;
   private int targetPixelX;
   private int targetPixelY;
   private int pauseTimer;
   private GlowSprite marker = new GlowSprite();
   private Animation alert = new Animation();

   @Override
   public final void load(DataReader input) {
      super.load(input);
      // Scales by 42/26, so an input of 26 becomes 42.
      this.speed = input.readInt() * 42 / 26;
   }

   @Override
   public final void reset() {
      super.reset();
      this.visible = true;
      // Groups 512, mask 2.
      this.setHitBox(512, 2);
      this.map = GameScene.current.level;
      this.pixelX = this.body.getPosX();
      this.pixelY = this.body.getPosY();
      this.targetPixelX = this.pixelX;
      this.targetPixelY = this.pixelY;
      // State 1 is idle, 3 is moving to a target, and 2 is the pause after arrival.
      this.state = 1;
      // A tile holds this block as occupant only while it is not moving. pull clears it and
      // arrival sets it again.
      this.map.setOccupantAt(this.tileIndex(this.pixelX, this.pixelY), this);
      this.animation = (Animation)this.body;
      this.animation.start(1);
      this.marker.onEnter();
      this.marker.setFrameIndex(-16776961);
      this.marker.setPosition(this.pixelX, this.pixelY);
      this.alert.setDepth(1);
      this.alert.setFrames(Sprite.get(17));
   }

   // tiles are 42 pixels wide, positions are 16.16 fixed point
   private int tileIndex(int x, int y) {
      // Example: x = 100<<16, y = 50<<16 and width 20 give 2 + 1 * 20 = 22.
      return (x >> 16) / 42 + (y >> 16) / 42 * this.map.width;
   }

   @Override
   public final void onUpdate() {
      switch(this.state) {
      case 2:
         // The timer is set to 30, so the block returns to idle on the 31st update, when it
         // reaches -1.
         --this.pauseTimer;
         if(this.pauseTimer < 0) {
            this.state = 1;
            this.animation.start(1);
         }
         break;
      case 3:
         int maxStep = this.speed;
         // Each axis moves at most speed per update. Arrival is when both moves come out zero.
         int moveX = RandomUtil.clamp(this.targetPixelX - this.pixelX, -maxStep, maxStep);
         int moveY = RandomUtil.clamp(this.targetPixelY - this.pixelY, -maxStep, maxStep);
         this.pixelX += moveX;
         this.pixelY += moveY;
         if((moveY | moveX) == 0) {
            this.state = 2;
            this.pauseTimer = 30;
            this.map.setOccupantAt(this.tileIndex(this.pixelX, this.pixelY), this);
         }

         int px = this.pixelX >> 16;
         int py = this.pixelY >> 16;
         int cellX = px / 42;
         int cellY = py / 42;
         // Pieces under the current tile are collected every frame while moving.
         if(this.map.collectPiece(cellX, cellY)) {
            GameScene.current.hud.onAuraCollected();
         }

         this.animation.setPosition(this.pixelX, this.pixelY);
         this.marker.setPosition(this.pixelX, this.pixelY);
         this.updateBounds();
      }

      this.animation.advance();
   }

   public final void pull() {
      // A slide in progress is never redirected.
      if(this.state != 3) {
         int px = this.pixelX >> 16;
         int py = this.pixelY >> 16;
         int cellX = px / 42;
         int cellY = py / 42;
         PlayerShip ship = GameScene.current.hud;
         int startIndex = this.tileIndex(ship.posX, ship.posY);
         // dir comes from the offset between this block's cell and the ship's tile. The first
         // scan goes along it.
         int dir = Sounds.directionOf(cellX - ship.tileX, cellY - ship.tileY);
         int dirX = LevelBoard.DIRECTIONS[dir * 2 + 0];
         int dirY = LevelBoard.DIRECTIONS[dir * 2 + 1];
         int target = this.map.scanToFlagged(cellX, cellY, dirX, dirY);
         if(target == -1) {
            int count = 0;
            int[] candidates = neighborBuf;
            // Flag 1 on the ship's tile is set only around the side scans and is cleared before
            // this method continues.
            this.map.setFlags(startIndex, 1);

            // Skipping dir leaves at most three candidates in the shared four-entry buffer.
            for(int d = 0; d < 4; ++d) {
               if(d != dir) {
                  int nx = LevelBoard.DIRECTIONS[d * 2 + 0];
                  int ny = LevelBoard.DIRECTIONS[d * 2 + 1];
                  int found = this.map.scanToFlagged(cellX, cellY, nx, ny);
                  if(found != -1) {
                     candidates[count] = found;
                     ++count;
                  }
               }
            }

            this.map.clearFlags(startIndex, 1);
            if(count == 0) {
               target = -1;
            } else if(count == 1) {
               target = candidates[0];
            } else {
               target = 0;
               int best = Integer.MAX_VALUE;

               for(int j = 0; j < count; ++j) {
                  int cand = candidates[j];
                  int cx = cand % this.map.width;
                  int cy = cand / this.map.width;
                  int ddx = cx - cellX;
                  int ddy = cy - cellY;
                  // The nearest candidate wins; on a tie the earlier one stays.
                  if(ddx * ddx + ddy * ddy >= best) {
                     cand = target;
                  } else {
                     best = ddx * ddx + ddy * ddy;
                  }

                  target = cand;
               }
            }
         }

         if(target != -1) {
            this.state = 3;
            int width = this.map.width;
            int tx = target % width;
            int ty = target / width;
            // aim at the centre of the target tile
            this.targetPixelX = tx * 42 + 21 << 16;
            this.targetPixelY = ty * 42 + 21 << 16;
            this.map.clearOccupant(this.tileIndex(this.pixelX, this.pixelY));
            this.animation.start(0);
            Sounds.play(97);
         }
      }

   }

   @Override
   public final void onMessage(int messageId, Object payload) {
      // The message 5 payload must be a Unit. Idle blocks and units already retreating are
      // ignored.
      if(messageId == 5) {
         Unit unit = (Unit)payload;
         if(this.state != 1 && !unit.isRetreating()) {
            unit.startRetreat();
            this.alert.start(0);
            Sounds.play(114);
         }
      }

   }

   @Override
   public final void checkCatch() {
      // 2752512 is 42 << 16, one tile in fixed point.
      if(GameScene.isInRange(this.pixelX, this.pixelY, 2752512)) {
         GameScene.registerSprite(this.marker, 1);
         GameScene.registerSprite(this.animation, 2);
         // The alert is drawn above the marker and body only while isPlaying returns true.
         if(this.alert.isPlaying()) {
            this.alert.advance();
            this.alert.setPosition(this.pixelX, this.pixelY);
            GameScene.registerSprite(this.alert, 3);
         }
      }

   }

   @Override
   public final Prototype newInstance() {
      return new SlideBlock();
   }

   @Override
   public final Prototype clone() {
      return cloneFrom(prototype, this);
   }

   @Override
   protected final void copyFrom(Prototype source) {
      // State, targets and timers are not copied; reset sets them.
      SlideBlock other = (SlideBlock)source;
      this.speed = other.speed;
      this.pixelX = other.pixelX;
      this.pixelY = other.pixelY;
      super.copyFrom(other);
   }
}
