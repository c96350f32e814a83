/*
 * Open-addressing hash map from objects to objects, with keys and values in parallel arrays and a
 * null key slot meaning empty. Table size and probe stride come from the slotMask and slotHalf
 * fields of GrowthTracker; put calls ensureCapacity, which can lead to rehash, before it locates a
 * slot.
 */
package net.brinevio.evac;

import mojo.Platform;

public final class ObjectMap extends GrowthTracker {
   private Object[] keys = new Object[this.slotMask];
   private Object[] values = new Object[this.slotMask];

   public ObjectMap() {
      this(16, 30);
   }

   private ObjectMap(int initialCapacity, int maxLoadPercent) {
      super(16, 30);
   }

   public final void clear() {
      for(int i = 0; i < this.slotMask; ++i) {
         this.keys[i] = null;
         this.values[i] = null;
      }

      this.count = 0;
   }

   public final boolean isEmpty() {
      return this.count == 0;
   }

   @Override
   protected final void rehash(int oldSize, int newSize) {
      Object[] oldKeys = this.keys;
      Object[] oldValues = this.values;
      this.keys = new Object[newSize];
      this.values = new Object[newSize];

      for(int i = 0; i < oldSize; ++i) {
         if(oldKeys[i] != null) {
            Object key = oldKeys[i];
            Object value = oldValues[i];

            int slot;
            // Each entry goes to its first free probe position in the new arrays; no equality
            // check is needed because the keys were already distinct.
            for(slot = this.indexFor(key); this.keys[slot] != null; slot = this.nextIndex(slot)) {
               ;
            }

            this.keys[slot] = key;
            this.values[slot] = value;
         }
      }

   }

   public final Object get(Object key) {
      int slot = this.findSlot(key);
      return slot >= 0?this.values[slot]:null;
   }

   public final Object put(Object key, Object value) {
      // Growth runs before findSlot because a rehash moves entries, which would leave a slot found
      // earlier pointing at the wrong place.
      this.ensureCapacity(this.count + 1);
      int slot = this.findSlot(key);
      Object old;
      if(slot >= 0) {
         old = this.values[slot];
         this.values[slot] = value;
      } else {
         ++this.count;
         // a negative result encodes the free slot as -(slot + 1)
         int index = -slot - 1;
         this.keys[index] = key;
         this.values[index] = value;
         old = null;
      }

      return old;
   }

   private int nextIndex(int index) {
      // Probing steps forward by slotHalf, wrapping modulo slotMask.
      return (this.slotHalf + index) % this.slotMask;
   }

   private int indexFor(Object key) {
      // Masking with 2147483647 clears the sign bit so the modulo is never negative.
      return (Platform.hash(key) & 2147483647) % this.slotMask;
   }

   private int findSlot(Object key) {
      int slot;
      // Probing stops at the first empty slot, so an absent key costs a walk through the run of
      // occupied slots after its home index.
      for(slot = this.indexFor(key); this.keys[slot] != null; slot = this.nextIndex(slot)) {
         if(Platform.equal(this.keys[slot], key)) {
            return slot;
         }
      }

      slot = -slot - 1;
      return slot;
   }

   public final Object[] keys() {
      // Keys come out in table order, not insertion order.
      Object[] result = new Object[this.count];
      int j = 0;

      for(int i = 0; i < this.keys.length; ++i) {
         if(this.keys[i] != null) {
            result[j] = this.keys[i];
            ++j;
         }
      }

      return result;
   }
}
