/*
 * A still actor whose checkCatch does nothing. newInstance makes a blank Gate, and clone copies
 * through cloneFrom with one shared static prototype.
 */
package net.brinevio.evac;

import mojo.Prototype;

/**
 * A still body over the sprites: LevelBoard draws it with the portal pool.
 */
public final class Gate extends Actor {

	private static Prototype PROTOTYPE = new Gate();

	@Override
	public final void checkCatch() {
	}

	@Override
	public final Prototype newInstance() {
		return new Gate();
	}

	@Override
	public final Prototype clone() {
		return cloneFrom(PROTOTYPE, this);
	}
}
