package net.brinevio.evac;

import mojo.Prototype;
import mojo.DataReader;

/**
 * A hazard that cycles between an idle and an alert state
 * and hits the player standing on its tile while not idle.
 */
public final class PatrolUnit extends Actor
{
	private int minStep;
	private int waitFrames;
	private int alertFrames;
	
	private int state;
	private int stateTimer;
	private int tileX;
	private int tileY;
	
	private static Prototype PROTOTYPE
		= new PatrolUnit(); 
	
	public final void load(DataReader reader)
	{
		super.load(reader);

		minStep = (int) reader.readInt();
		waitFrames = (int) reader.readInt();
		alertFrames = (int) reader.readInt();
	}

	public final void reset()
	{
		super.reset();
		
		// Takes the integer part of the 16.16 position and divides it by 42; pixel 84 gives tile
		// 2.
		tileX = (int)(body.getPosX() >> 16) / 42;
		tileY = (int)(body.getPosY() >> 16) / 42;
		
		Animation anim = (Animation) body;
		/* IDLE -> transforming -> ALERT */
		state = 0;
		// The first switch to alert waits minStep + waitFrames ticks after reset. Later cycles
		// wait only waitFrames after returning to idle.
		stateTimer = GameScene.frameCounter + minStep;
		anim.start(0);
		anim.setDepth(0);
	}

	public final void onUpdate()
	{
		// The hit uses the state from the previous tick, before the switch below; states 1, 2 and
		// 3 all hit.
		if (state != 0)
		{
			PlayerShip player = GameScene.current.hud;
			if ((player.tileX == tileX) && (player.tileY == tileY))
			{
				player.onHit();
			}
		}

		Animation anim = (Animation) body;
		switch (state)
		{
			case 0: /* IDLE is running */
				if ((GameScene.frameCounter - stateTimer) >= waitFrames)
				{
					state = 1;
					anim.start(1);
				}
				break;
				
			case 1: /* TRANSFORMING to ALERT */
				// isPlaying returns false once the transition animation has finished.
				if (!anim.isPlaying())
				{
					state = 3;
					stateTimer = GameScene.frameCounter;
				}
				break;
				
			case 2: /* TRANSFORMING to IDLE */
				if (!anim.isPlaying())
				{
					state = 0;
					stateTimer = GameScene.frameCounter;
					anim.start(0);
				}
				break;
				
			case 3: /* ALERT is running */
				if ((GameScene.frameCounter - stateTimer) >= alertFrames)
				{
					state = 2;
					anim.start(2);
				}
				break;
		}
		
		// The animation advances every tick, in every state.
		anim.advance();
	}
	
	public final void checkCatch()
	{
		// Not in the idle animation?
		if (((Animation) body).getCurrentFrame() != 0)
		{
			// Close enough
			if (GameScene.isInRange(body.posX, body.posY,
						2752512))
			{
				// This tests the animation frame, not state, so it also matches during
				// transitions.
				GameScene.registerSprite(body, 3);
			}
		}
	}

	public final Prototype newInstance()
	{
		return new PatrolUnit();
	}

	public final Prototype clone()
	{
		return cloneFrom(PROTOTYPE, this);
	}

	protected final void copyFrom(Prototype i)
	{
		PatrolUnit proto = (PatrolUnit) i;
		minStep = proto.minStep;
		waitFrames = proto.waitFrames;
		alertFrames = proto.alertFrames;
		// Only the loaded settings are copied; state and tile fields are set by reset.
		super.copyFrom(proto);
	}
}
