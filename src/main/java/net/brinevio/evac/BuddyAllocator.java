/*
 * Hands out power-of-two blocks carved from a growing row of 4096-unit chunks. allocate takes the
 * smallest free entry at or above the requested level, or opens a new chunk through onGrow. It
 * then splits the entry down and files each spare half as free. free walks back up, joining a
 * block with its free buddy one level at a time.
 */
package net.brinevio.evac;

import mojo.Platform;

// entries keep the level in the top byte and the block offset in the low 24 bits
public class BuddyAllocator {
    /**
     * Set to 4 in the constructor (log2Ceil(16)), so the smallest block is 16 units.
     */
    private int minLevel;
    private int[] entries;
    private int size;
    private int nextId;
    private int maxLevel;

    /**
     * Called with the new chunk's index just before allocate takes that chunk; chunk n starts at
     * offset n*4096.
     */
    protected void onGrow(int chunkIndex) { }

    public BuddyAllocator(int min, int max) {
        this.entries = new int[32];
        this.minLevel = BuddyAllocator.log2Ceil(16);
        this.maxLevel = BuddyAllocator.log2Ceil(4096);
    }

    public final int allocate(int target) {
        // Example: 100 rounds up to 128, level 7; 1 gives level 0, raised to 4.
        int level = Math.max(BuddyAllocator.log2Ceil(target), minLevel);

        int[] entries = this.entries;
        int size = this.size;
        int maxLevel = this.maxLevel;
        int entry = 0;
        boolean found = false;

        search:
        for (int scan = level; scan <= maxLevel; scan++) {
            for (int i = 0; i < size; i++) {
                entry = entries[i];

                if (scan == entry >> 24) {
                    removeEntry(i);
                    found = true;
                    break search;
                }
            }
        }

        if (!found) {
            // nothing free: take a new chunk of the top level
            this.onGrow(this.nextId);

            // Offsets fit the 24-bit field only while nextId stays below 4096.
            int chunkOffset = (1 << maxLevel) * this.nextId;

            this.nextId++;

            entry = chunkOffset | maxLevel << 24;
        }

        // split down to the target level, freeing the upper buddies
        if (level != entry >> 24) {
            int block = 0xffffff & entry;
            int splitLevel = entry >> 24;

            // Example, level 7 from a new chunk at 0: spare halves go in at 2048 (level 11), 1024,
            // 512, 256 and 128 (level 7), and the caller keeps offset 0.
            while (splitLevel > level) {
                splitLevel--;
                int buddy = (1 << splitLevel) + block;
                pushEntry(splitLevel, buddy);
            }

            entry = splitLevel << 24 | block;
        }

        return entry;
    }

    private void pushEntry(int level, int block) {
        if (size == entries.length) {
            int[] grown = new int[size * 2];

            Platform.arraycopy(entries, 0, grown, 0, size);

            entries = grown;
        }

        entries[size++] = level << 24 | block;
    }

    private void removeEntry(int idx) {
        entries[idx] = entries[size - 1];
        size--;
    }

    public final void free(int entry) {
        // free the block, merging it with free buddies
        while (true) {
            int level = entry >> 24;
            int block = 0xffffff & entry;
            // Flipping bit level finds the buddy: block 128 at level 7 pairs with 0, and the
            // joined block 0 moves up to level 8.
            int buddy = block ^ 1 << level;
            int key = buddy | level << 24;
            int[] entries = this.entries;
            int size = this.size;
            int i = 0;

            while (i < size && entries[i] != key) {
                i++;
            }

            // Top-level chunks are not merged: allocate takes nothing above maxLevel.
            if (i == size || level == maxLevel) {
                pushEntry(level, block);
                return;
            }

            removeEntry(i);
            entry = level + 1 << 24 | ~(1 << level) & block;// up one level
        }
    }

    private static int log2Ceil(int value) {
        return Integer.numberOfTrailingZeros(RandomUtil.nextPowerOfTwo(value));
    }
}
