/*
 * A growable array of object references whose lookups compare by identity (==), not by equals.
 */
package net.brinevio.evac;

import mojo.Platform;

public final class ObjectList {
    private Object[] items;
    private int size;

    public ObjectList() {
        this(16);
    }

    public ObjectList(int initialCapacity) {
        items = new Object[initialCapacity];
    }

    public final int getSize() {
        return this.size;
    }

    public final void clear() {
        for (int i = 0; i < size; i++) {
            // Slots are nulled so that cleared objects are no longer referenced here.
            items[i] = null;
        }
        size = 0;
    }

    public final boolean contains(Object value) {
        boolean found = false;
        for (int i = 0; i < size; i++) {
            if (items[i] == value) {
                found = true;
                break;
            }
        }
        return found;
    }

    public final int indexOf(Object value) {
        for (int i = 0; i < size; i++) {
            if (value == items[i]) return i;
        }
        return -1;
    }

    public final Object get(int index) {
        // Checked only against the array length: an index at or past size but inside the array
        // gives null.
        return items[index];
    }

    public final Object last() {
        // On an empty list this reads index -1 and throws.
        return items[size - 1];
    }

    public final void add(Object value) {
        int needed = size + 1;
        // Grows once the new size would fill the array, to at least twice the size plus 4: with
        // capacity 16, the sixteenth add makes room for 34.
        if (needed >= items.length) {
            int newCapacity = needed;
            newCapacity = Math.max(newCapacity, size * 2 + 4);
            Object[] newItems = new Object[newCapacity];
            Platform.arraycopy(items, 0, newItems, 0, size);
            items = newItems;
        }

        items[size] = value;
        size = size + 1;
    }
}
