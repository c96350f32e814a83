/*
 * A list link tying an actor to the cell and level it occupies.
 */
package net.brinevio.evac;

final class BucketNode {

	BucketNode next;
	Actor2 item;
	int cellX;
	int cellY;
	int level;

	public BucketNode() {
		this.next = null;
		this.item = null;
		this.cellX = 0;
		this.cellY = 0;
		this.level = 0;
	}

}
