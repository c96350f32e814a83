/*
 * Keeps objects in an insertion-ordered doubly linked list threaded through index arrays, so each
 * value has a stable int slot handle. Slots 0 and 1 are sentinels. size counts them plus the live
 * slots, and freeList above size holds unused slot numbers as a stack. All arrays double together
 * when the stack runs out.
 */
package net.brinevio.evac;

import mojo.Platform;

// slot 0 is the list head and slot 1 the list tail
public final class IndexedPool {
    private Object[] values;
    private int[] freeList;
    private int size;
    private int[] prev;
    private int[] next;

    public IndexedPool(int initialCapacity) {
        allocateArrays(Math.max(16, 256));
        // Starts with 256 slots; size 2 accounts for the two sentinels, and linking 0 to 1 makes
        // the list empty.
        size = 2;
        next[0] = 1;
        prev[1] = 0;
    }

    private void allocateArrays(int capacity) {
        freeList = new int[capacity];

        for (int i = 0; i < freeList.length; i++) {
            freeList[i] = i;
        }

        next = new int[capacity];
        prev = new int[capacity];
        values = new Object[capacity];
    }

    private int popFreeIndex() {
        if (size == freeList.length) {
            int newCapacity = size * 2;
            int[] grownFreeList = new int[newCapacity];

            Platform.arraycopy(freeList, 0, grownFreeList, 0, freeList.length);

            for (int i = freeList.length; i < grownFreeList.length; i++) {
                grownFreeList[i] = i;
            }

            freeList = grownFreeList;
            next = Resources.copyOf(next, newCapacity);
            prev = Resources.copyOf(prev, newCapacity);

            Object[] oldValues = values;
            Object[] newValues = new Object[newCapacity];

            Platform.arraycopy(oldValues, 0, newValues, 0, oldValues.length);

            values = newValues;
        }

        int index = size;
        // freeList[i] starts as i, so the first add gets slot 2; a removed slot is pushed back and
        // handed out again by the next add.
        int top = freeList[index];

        size = index + 1;
        return top;
    }

    private void pushFreeIndex(int index) {
        size--;
        freeList[size] = index;
    }

    public final int count() {
        return size - 2;
    }

    public final int add(Object value) {
        int slot = popFreeIndex();
        values[slot] = value;
        // Linking after the tail's predecessor appends the value; insertBefore does the same in
        // front of anchor.
        linkAfter(prev[1], slot);
        return slot;
    }

    public final int insertBefore(int anchor, Object value) {
        int slot = popFreeIndex();
        values[slot] = value;
        linkAfter(prev[anchor], slot);
        return slot;
    }

    private void linkAfter(int anchor, int slot) {
        // The new slot's links are set first, so the last step can reach its successor through
        // next[slot].
        next[slot] = next[anchor];
        prev[slot] = anchor;
        next[anchor] = slot;
        prev[next[slot]] = slot;
    }

    public final Object remove(int slot) {
        // slot must be live and not a sentinel; removing it twice would put it on the free stack
        // twice.
        pushFreeIndex(slot);
        Object value = values[slot];
        values[slot] = null;
        prev[next[slot]] = prev[slot];
        next[prev[slot]] = next[slot];
        return value;
    }

    public final void clear() {
        for (int i = next[0]; i != 1; i = next[i]) {
            pushFreeIndex(i);
            values[i] = null;
        }

        next[0] = 1;
        prev[1] = 0;
    }

    public final void copyTo(Object[] out, int outOffset, int maxCount) {
        int count = Math.min(maxCount, size - 2);
        int i = next[0];

        // Walks from the head in list order, copying at most maxCount values.
        for (int n = 0; n < count; n++) {
            out[n + 0] = values[i];
            i = next[i];
        }
    }
}
