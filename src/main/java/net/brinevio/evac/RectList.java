/*
 * Keeps keyed rectangles in one flat int array, five ints per entry in the order key, x, y, w, h,
 * with count live entries at the front. findAt returns the key of the first entry that contains a
 * point, so list order decides which overlapping rectangle wins.
 */
package net.brinevio.evac;

import mojo.Util;

public final class RectList {

	private int count;
	/**
	 * 40 ints hold eight entries.
	 */
	private int[] entries = new int[40];

	public RectList(int initialCapacity) {
	}

	public final void clear() {
		count = 0;
	}

	public final void add(int key, int x, int y, int w, int h) {
		writeEntry(count, key, x, y, w, h);
		count++;
	}

	public final void insertFirst(int key, int x, int y, int w, int h) {
		// Every entry shifts up one slot, so the new one is the first that findAt tests.
		shiftEntries(0, 1, count);
		writeEntry(0, key, x, y, w, h);
		count++;
	}

	public final void updateById(int key, int x, int y, int w, int h) {
		int idx = indexOfKey(key);
		if (idx != -1) {
			writeEntry(idx, key, x, y, w, h);
		}
	}

	public final void putById(int key, int x, int y, int w, int h) {
		int idx = indexOfKey(key);
		if (idx == -1) {
			add(key, x, y, w, h);
		} else {
			writeEntry(idx, key, x, y, w, h);
		}
	}

	public final void removeById(int key) {
		int idx = indexOfKey(key);
		if (idx != -1) {
			count--;
			int remaining = count - idx;
			// Later entries move down one slot and keep their order.
			shiftEntries(idx + 1, idx, remaining);
		}
	}

	public final int findAt(int px, int py) {
		for (int i = 0; i < count; i++) {
			int base = 1 + i * 5;
			int rx = this.entries[base++];
			int ry = this.entries[base++];
			int rw = this.entries[base++];
			int rh = this.entries[base++];
			// The ranges are half-open, so x=10 and w=5 cover 10 to 14.
			if ((px >= rx && px < rx + rw) && (py >= ry && py < ry + rh)) {
				return this.entries[i * 5];
			}
		}

		return -1;
	}

	private int indexOfKey(int key) {
		int pos = 0;
		for (int i = 0; i < count; i++) {
			if (entries[pos] == key) {
				return i;
			}
			pos += 5;
		}
		return -1;
	}

	private void shiftEntries(int src, int dst, int n) {
		if (n != 0 && src != dst) {
			Util.copy(entries, src * 5, entries, dst * 5, n * 5);
		}
	}

	private void writeEntry(int idx, int key, int x, int y, int w, int h) {
		int o = idx * 5;
		entries[o++] = key;
		entries[o++] = x;
		entries[o++] = y;
		entries[o++] = w;
		entries[o++] = h;
	}
}
