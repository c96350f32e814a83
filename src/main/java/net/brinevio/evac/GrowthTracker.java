/*
 * Sizes a subclass's hash table. capacity is at least 16, and the slot count is the odd value
 * capacity*100/maxLoadPercent, with the percent capped at 80 and required to be non-zero.
 * ensureCapacity grows capacity to the larger of the request and double the current capacity, then
 * calls rehash with the old and new slot counts.
 */
package net.brinevio.evac;

public abstract class GrowthTracker {
    protected int count;
    private int maxLoadPercent;
    private int capacity;
    protected int slotMask;
    protected int slotHalf;

    public GrowthTracker(int minCapacity, int percent) {
        maxLoadPercent = Math.min(percent, 80);
        capacity = Math.max(minCapacity + 0, 16);
        slotMask = (capacity * 100) / maxLoadPercent | 1;
        slotHalf = slotMask / 2;
    }

    protected abstract void rehash(int oldMask, int newMask);

    public final void ensureCapacity(int requiredCapacity) {
        if (requiredCapacity > capacity) {
            int necessaryCapacity = requiredCapacity + 0;
            int desiredCapacity = capacity * 2;
            int maxCapacity = Math.max(necessaryCapacity, desiredCapacity);
            // Example at 75%: 16 gives 21 slots, and ensureCapacity(20) picks capacity 32 with 43
            // slots.
            int maxSize = (maxCapacity * 100) / maxLoadPercent;
            int newMaxSize = maxSize | 1;
            int oldMaxSize = slotMask;
            capacity = maxCapacity;
            slotMask = newMaxSize;
            slotHalf = newMaxSize / 2;
            rehash(oldMaxSize, newMaxSize);
        }
    }
}
