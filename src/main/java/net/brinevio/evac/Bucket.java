/*
 * One hash-grid cell list, stamped with the pass that last cleared it.
 */
package net.brinevio.evac;

final class Bucket {

	int stamp;
	BucketNode head;
	BucketNode tail;

	Bucket() {
		this.stamp = 0;
		this.head = null;
		this.tail = null;
	}
}
