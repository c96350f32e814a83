/*
 * A still actor whose checkCatch does nothing. newInstance makes a blank MapNode, and clone copies
 * through cloneFrom with one shared static prototype.
 */
package net.brinevio.evac;

import mojo.Prototype;

/**
 * A still body on the floor: LevelBoard draws it with the door pool.
 */
public final class MapNode extends Actor {

	private static Prototype PROTOTYPE = new MapNode();

	@Override
	public final void checkCatch() {
	}

	@Override
	public final Prototype newInstance() {
		return new MapNode();
	}

	@Override
	public final Prototype clone() {
		return cloneFrom(PROTOTYPE, this);
	}
}
