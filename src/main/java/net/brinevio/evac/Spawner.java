/*
 * While switched on, spawns clones of a named template actor at its own position. reset looks up
 * the template, and message 6 turns spawning on or off. Each spawn aims the Unit with startDir,
 * adds it to the scene and calls attackTarget, while fewer than maxSpawns are out.
 */
package net.brinevio.evac;

import mojo.DataReader;
import mojo.Prototype;

public final class Spawner extends Actor {

	private static Prototype PROTOTYPE = new Spawner();

	private int spawnedCount;
	private Actor spawnType;
	private String spawnName;
	private int maxSpawns;
	private int interval;
	private int delay;
	private int startDir;

	private int state;
	private LevelBoard world;
	private int lastSpawnTime;

	public Spawner() {
	}

	@Override
	public final void load(DataReader in) {
		super.load(in);
		maxSpawns = in.readByte();
		interval = in.readByte();
		delay = in.readByte();
		startDir = in.readByte();
		spawnName = in.readString();
	}

	@Override
	public final void reset() {
		super.reset();
		world = GameScene.current.level;
		spawnType = null;
		if (spawnName != null) {
			spawnType = (Actor) world.findEntityByName(spawnName);
		}
		spawnedCount = 0;
		state = 0;
	}

	@Override
	public final void onUpdate() {
		switch (state) {
		case 1:
			// The test is strictly greater, so after a spawn the next one waits delay+1 frames.
			if (GameScene.frameCounter - lastSpawnTime > delay) {
				if (spawnedCount < maxSpawns) {
					lastSpawnTime = GameScene.frameCounter;
					spawnedCount++;
					int x = this.body.getPosX();
					int y = this.body.getPosY();
					Unit unit = (Unit) spawnType.clone();
					unit.setGoal(this, startDir);
					unit.getBody().setPosition(x, y);
					GameScene.current.addEntity(unit);
					unit.attackTarget();
				}
			}
			break;
		}
	}

	@Override
	public final void onMessage(int what, Object sender, Object value) {
		switch (what) {
		case 6:
			// The comparison is by identity, so only the Boolean.TRUE instance switches it on.
			boolean on = (value == Boolean.TRUE);
			if (on) {
				state = 1;
				// Switched on at frame 100 with delay 10 and interval 4, lastSpawnTime is 96.
				// Frame 107 is the first where the gap exceeds 10, which is interval+3 frames
				// later.
				lastSpawnTime = GameScene.frameCounter - delay + interval + 2;
				GameScene.current.level.warningStart = GameScene.frameCounter;
			} else {
				state = 0;
			}
			break;
		}
	}

	public final boolean isIdle() {
		return state == 0;
	}

	public final void releaseSlot() {
		// Frees one place under maxSpawns so another unit can spawn.
		spawnedCount--;
	}

	@Override
	public final void checkCatch() {
	}

	@Override
	public final Prototype newInstance() {
		return new Spawner();
	}

	@Override
	public final Prototype clone() {
		return cloneFrom(PROTOTYPE, this);
	}

	@Override
	protected final void copyFrom(Prototype source) {
		Spawner that = (Spawner) source;
		// Only the loaded settings are copied; reset clears the count and state and looks up the
		// template again.
		this.maxSpawns = that.maxSpawns;
		this.interval = that.interval;
		this.delay = that.delay;
		this.startDir = that.startDir;
		this.spawnName = that.spawnName;
		super.copyFrom(that);
	}

}
