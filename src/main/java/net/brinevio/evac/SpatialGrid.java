/*
 * Finds colliding Actor2 pairs. insert files visible, non-empty actors into levels 5 to 8 by size.
 * collidePairs hashes each actor's bounds into cells of side 2^level, collects pairs whose group
 * and mask bits overlap, and after an exact box test sends message 5 to each side whose mask
 * covers the other's groups. Nodes are recycled through a static pool that every grid shares.
 */
package net.brinevio.evac;

import mojo.Util;

final class SpatialGrid {

	/**
	 * This is the free list of nodes; a bucket from an earlier pass returns its whole chain here
	 * when first touched.
	 */
	private static Bucket nodePool = new Bucket();

	private int stamp;
	private int pairCount;
	private int minLevel;
	private int maxLevel;
	private final Bucket[] buckets;
	private Actor2[] pairs;
	private int[] levelCounts;
	private Actor2[][] levels;

	SpatialGrid() {
		this.buckets = new Bucket[256];
		this.pairs = new Actor2[32];
		this.levelCounts = new int[9];
		this.levels = new Actor2[9][];
		for (int i = 0; i < this.levels.length; i++)
			this.levels[i] = new Actor2[16];
	}

	public final void insert(Actor2 h) {
		if (!h.visible) {
			h.slot = -1;
		} else {
			int i = Math.max(h.right - h.left, h.bottom - h.top);

			if (i <= 0) {
				i = -1;
			} else {
				// A largest side of 40 gives 64 and level 6. A side of 10 gives 16 and level 4,
				// which is clamped up to 5. Sides above 256 stay at 8.
				int j = RandomUtil.nextPowerOfTwo(i);
				int k = Integer.numberOfTrailingZeros(j);
				i = RandomUtil.clamp(k, 5, 8);
			}

			if (i == -1) {
				h.slot = -1;
			} else {
				h.level = i;

				// compute range for level sweep
				this.minLevel = Math.min(this.minLevel, i);
				this.maxLevel = Math.max(this.maxLevel, i);

				int j = this.levelCounts[i];
				Actor2[] list = this.levels[i];

				if (j == list.length) {
					Actor2[] grown = new Actor2[j * 2];
					Util.copy(list, 0, grown, 0, j);
					this.levels[i] = grown;
					list = grown;
				}

				// slot holds the actor's index in its level list, so remove needs no search.
				h.slot = j;
				list[j] = h;
				this.levelCounts[i] = j + 1;
			}
		}
	}

	public final void remove(Actor2 h) {
		if (h.slot != -1) {
			int i = h.level;
			int j = this.levelCounts[i];
			Actor2[] list = this.levels[i];
			int slot = h.slot;
			// The last actor fills the freed slot and gets its slot updated, so list order
			// changes.
			Actor2 h2 = list[j - 1];
			h2.slot = slot;
			list[slot] = h2;
			list[j - 1] = null;
			h.slot = -1;
			this.levelCounts[i] = j - 1;
		}
	}

	public final void collidePairs() {
		// A new stamp marks every bucket stale, and getBucket then empties each one on first use.
		this.stamp++;
		this.pairCount = 0;

		// cast query boxes
		for (int level = 8; level >= 5; level--) {
			// Coarse levels go first, so each actor is inserted before any smaller actor queries
			// its cells.
			int i = this.levelCounts[level];
			Actor2[] list = this.levels[level];
			for (int k = 0; k < i; k++) {
				Actor2 h = list[k];
				// Clearing before queries from later actors stops a stale value from a previous
				// pass hiding a pair.
				h.pairStamp = -1;

				int scaleShift = h.level;
				// At level 6, a box from 100 to 200 spans cells 1 to 3.
				int minU = h.left >> scaleShift;
				int minV = h.top >> scaleShift;
				int maxU = h.right >> scaleShift;
				int maxV = h.bottom >> scaleShift;
				int toplevel = 8;

				int baseLevel = h.level;
				int lastLevel = baseLevel;

				for (int v = minV; v <= maxV; v++) {
					for (int u = minU; u <= maxU; u++) {
						Bucket bucket = getBucket(this.buckets, u, v, lastLevel);
						pairUp(h, bucket, u, v, lastLevel);
						BucketNode node;

						// remove next free object from pool
						if (nodePool.head == null) {
							node = new BucketNode();
						} else {
							Bucket spare = nodePool;
							node = spare.head;
							if (spare.head == spare.tail) {
								spare.tail = null;
								spare.head = null;
							} else {
								spare.head = node.next;
							}
							node.next = null;
						}
						node.cellX = u;
						node.cellY = v;
						node.level = lastLevel;
						node.item = h;
						if (bucket.head == null) {
							bucket.tail = node;
							bucket.head = node;
						} else {
							bucket.tail.next = node;
							bucket.tail = node;
						}
					}
				}

				// Coarser levels are only queried, not filled, and the cell range halves at each
				// step up to level 8.
				for (lastLevel = baseLevel + 1; lastLevel <= toplevel; lastLevel++) {
					minU >>= 1;
					minV >>= 1;
					maxU >>= 1;
					maxV >>= 1;
					for (int v = minV; v <= maxV; v++)
						for (int u = minU; u <= maxU; u++) {
							Bucket bucket = getBucket(this.buckets, u, v, lastLevel);
							pairUp(h, bucket, u, v, lastLevel);
						}

				}

			}

		}

		int i = this.pairCount / 2;
		int j = 0;
		for (int k = 0; k < i; k++) {
			Actor2 h1 = this.pairs[j++];
			Actor2 h2 = this.pairs[j++];
			// Pairs with an actor out of the scene (poolHandle 0) are dropped.
			if (h1.poolHandle != 0 && h2.poolHandle != 0) {
				boolean intersects = h2.left < h1.right && h2.right > h1.left
						&& h2.top < h1.bottom && h2.bottom > h1.top;
				if (intersects) {
					// The low 16 bits of hitBits are the actor's groups and the high 16 its
					// mask. Each side is told only if its mask covers the other's groups.
					int groups1 = h1.hitBits & 0xFFFF;
					int groups2 = h2.hitBits & 0xFFFF;
					int mask1 = (h1.hitBits >> 16) & 0xFFFF;
					int mask2 = (h2.hitBits >> 16) & 0xFFFF;
					if ((groups2 & mask1) != 0) {
						h1.onMessage(5, h2);
					}
					if ((groups1 & mask2) != 0) {
						h2.onMessage(5, h1);
					}
				}
			}
		}

	}

	private Bucket getBucket(Bucket[] buckets, int u, int v, int level) {
		// Different cells can share a bucket, so pairUp checks the cell and level before pairing.
		int hash = (u ^ v ^ (level << 24)) & 0x7fffffff;
		int index = hash % 256;
		Bucket bucket = buckets[index];

		// allocate bucket if it doesn't exist
		if (bucket == null) {
			bucket = new Bucket();
			buckets[index] = bucket;
		}

		// a bucket from an older pass hands its nodes back to the pool
		if (bucket.stamp != this.stamp) {
			Bucket spare = nodePool;
			// The stale chain is spliced onto the pool tail in one step, without walking it.
			if (bucket.head != null) {
				if (spare.head == null) {
					spare.head = bucket.head;
					spare.tail = bucket.tail;
				} else {
					spare.tail.next = bucket.head;
					spare.tail = bucket.tail;
				}
			}
			bucket.stamp = this.stamp;
			bucket.head = null;
			bucket.tail = null;
		}

		return bucket;
	}

	private void pairUp(Actor2 h1, Bucket bucket, final int u, final int v,
			final int level) {

		for (BucketNode current = bucket.head; current != null; current = current.next) {
			if (current.cellX == u && current.cellY == v) {
				if (current.level == level) {
					Actor2 h2 = current.item;
					boolean sameHandle = h1.poolHandle == h2.pairStamp;
					if (!sameHandle) {
						int i = h1.hitBits;
						// Swapping h1's halves tests its groups against h2's mask and its mask
						// against h2's groups. With h1 groups 0x200 and mask 0x2 against h2 groups
						// 0x2, the result is 0x2 and the pair is kept.
						boolean intersects = (((i << 16) | (i >> 16 & 0xffff)) & h2.hitBits) != 0;
						if (intersects) {
							// Stamping h2 stops the same pair being recorded again from another
							// cell h1 covers.
							h2.pairStamp = h1.poolHandle;
							if (this.pairCount == this.pairs.length) {
								Actor2[] grown = new Actor2[this.pairCount * 2];
								Util.copy(this.pairs, 0, grown, 0,
										this.pairCount);
								this.pairs = grown;
							}
							int j = this.pairCount;
							this.pairs[j + 0] = h1;
							this.pairs[j + 1] = h2;
							this.pairCount += 2;
						}
					}
				}
			}
		}
	}
}
