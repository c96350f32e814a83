/*
 * A tile blocker that can be switched. When on, and the body was visible at reset, it shows the
 * body, sets flag 4 on its tile and adds the body to LevelBoard.enemyPool; when off, it undoes all
 * three. Its state comes from a frame period if one is set, otherwise from a named Pulse's isOn.
 * Message 6 presses also toggle it on an odd press count. inverted flips each source. load reads
 * the settings, and reset resolves the target and the tile.
 */
package net.brinevio.evac;

public final class PulseSwitch extends Actor {
	private boolean state;
	private boolean armed;
	private boolean inverted;
	private int period;
	private int soundId;
	private Pulse linkedTrigger;
	private String targetName;
	private LevelBoard tileMap;
	private int tileIndex;
	private int startTick;
	private int pressCount;
	@Override
	public void load(mojo.DataReader r) {
		super.load(r);
		inverted = r.readBoolean();
		targetName = r.readString();
		period = r.readInt();
		// A blank name means no linked Pulse. A non-positive period becomes Integer.MAX_VALUE,
		// which marks no timer.
		if (targetName.trim().length() == 0) {
			targetName = null;
		}
		if (period <= 0) {
			period = Integer.MAX_VALUE;
		}
	}
	@Override
	public void reset() {
		super.reset();
		tileMap = GameScene.current.level;
		linkedTrigger = null;
		if (targetName != null) {
			linkedTrigger = (Pulse)tileMap.findEntityByName(targetName);
		}
		int x = body.getPosX();
		int y = body.getPosY();
		// Row-major index of the tile under the body.
		tileIndex = (x>>16)/42+(y>>16)/42 * tileMap.width;
		armed = body.isVisible();
		soundId = -1;
		
		// state starts opposite to the target, so applyState always acts and sets the tile and
		// pool to match.
		state = !inverted;
		applyState(inverted);
		pressCount = 0;
		startTick = GameScene.frameCounter;
	}
	
	@Override
	public void onUpdate() {
		if (period != Integer.MAX_VALUE) {
			// With period 60 and no inversion, frames 0-59 after reset are off, 60-119 on, and so
			// on.
			applyState( (((GameScene.frameCounter - startTick)/period & 1) != 0) ^ inverted);
		} else {
			if (linkedTrigger != null) {
				applyState (linkedTrigger.isOn() ^ inverted);
			}
		}
	}
	
	private void applyState(boolean ns) {
		if (state != ns) {
			state = ns;
			
			boolean s = armed && ns;
			
			body.setVisible(s);
			
			if (s) {
				tileMap.setFlags(tileIndex, 4);
				
				// -1 means the body is not in the pool, so it is never added twice or removed when
				// absent.
				if (soundId == -1) {
					soundId = LevelBoard.enemyPool.add(body);
					LevelBoard.enemyPool.flush();
				}
			} else {
				tileMap.clearFlags(tileIndex, 4);
				if (soundId != -1) {
					LevelBoard.enemyPool.remove(soundId);
					LevelBoard.enemyPool.flush();
					soundId = -1;
				}
			}
		}
	}
	
	@Override
	public void checkCatch() {
	}
	
	@Override
	public void onMessage(int m, Object p1, Object p2) {
		if (m == 6) {
			// Only Boolean.TRUE by identity counts as a press; anything else counts as a release.
			// An odd count means on, so two presses turn it off again.
			if (p2 == Boolean.TRUE) {
				pressCount++;
			} else {
				pressCount--;
			}
			applyState((pressCount&1) != 0 ^ inverted);
		}
	}
	@Override
	public mojo.Prototype newInstance() {
		return new PulseSwitch();
	}
	
	@Override
	public mojo.Prototype clone() {
		return cloneFrom(prototype, this);
	}
	
	@Override
	protected void copyFrom(mojo.Prototype source) {
		PulseSwitch p = (PulseSwitch)source;
		// Only the loaded settings are copied; reset rebuilds the runtime state.
		period = p.period;
		inverted = p.inverted;
		targetName = p.targetName;
		super.copyFrom(p);
	}
	
	private static mojo.Prototype prototype = new PulseSwitch();
	
}
