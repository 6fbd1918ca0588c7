/*
 * Pools actors in a fixed number of slots and keeps a compact list of the active ones in slot
 * order. add fills empty slots. acquire, release, refreshActive and releaseAll change which actors
 * are active and rebuild the list, and activeCount gives the length of the list. updateAll and
 * renderAll walk only that prefix, so a change in activity takes effect in the rendered set only
 * after one of those calls.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;

public final class SpriteListener {
   public int capacity = 16;
   public int activeCount = 0;
   private int filledCount = 0;
   private BaseActor[] slots;
   private BaseActor[] activeSlots;
   public boolean dirty;

   public SpriteListener(int capacity) {
      this.capacity = capacity;
      this.slots = new BaseActor[this.capacity];

      for(int i = 0; i < this.capacity; ++i) {
         this.slots[i] = null;
      }

      this.activeSlots = new BaseActor[this.capacity];

      for(int i = 0; i < this.capacity; ++i) {
         this.activeSlots[i] = null;
      }

   }

   public final void dispose() {
      // Destroys actors from the last slot down. Afterwards both arrays are null and the pool
      // can't be used again.
      for(int i = this.capacity - 1; i >= 0; --i) {
         if (this.slots[i] != null) {
            this.slots[i].destroy();
         }

         this.slots[i] = null;
         this.activeSlots = null;
      }

      this.slots = null;
      this.activeSlots = null;
   }

   public final void add(BaseActor actor) {
      // The actor goes into the first empty slot. Once filledCount reaches capacity, further
      // actors are ignored.
      if (this.filledCount < this.capacity) {
         for(int i = 0; i < this.capacity; ++i) {
            if (this.slots[i] == null) {
               this.slots[i] = actor;
               ++this.filledCount;
               break;
            }
         }

         this.refreshActive();
      }
   }

   // Activates the first inactive actor and rebuilds the list of active ones.
   public final BaseActor acquire() {
      boolean found = false;
      BaseActor acquired = null;
      this.activeCount = 0;
      int count = 0;

      for(int i = 0; i < this.capacity; ++i) {
         if (this.slots[i] != null) {
            if (!this.slots[i].active) {
               // Only the first inactive actor is activated, and the others stay as they are.
               // Returns null if every filled slot is already active.
               if (!found) {
                  this.slots[i].setActive(true);
                  acquired = this.slots[i];
                  this.activeSlots[count++] = this.slots[i];
                  found = true;
               }
            } else {
               this.activeSlots[count++] = this.slots[i];
            }
         }
      }

      this.activeCount = count;
      return acquired;
   }

   public final void release(BaseActor actor) {
      for(int i = 0; i < this.capacity; ++i) {
         if (this.slots[i] == actor) {
            this.slots[i].setActive(false);
            // refreshActive below recounts from scratch, so this decrement does not affect the
            // final count.
            --this.activeCount;
         }
      }

      this.refreshActive();
   }

   public final void refreshActive() {
      int count = 0;
      this.activeCount = 0;

      for(int i = 0; i < this.capacity; ++i) {
         if (this.slots[i] != null && this.slots[i].active) {
            this.activeSlots[count++] = this.slots[i];
            ++this.activeCount;
         }
      }

      // Entries past activeCount are left as they were and must not be read.
      this.dirty = false;
   }

   public final void releaseAll() {
      for(int i = 0; i < this.capacity; ++i) {
         if (this.slots[i] != null) {
            this.slots[i].setActive(false);
         }
      }

      this.refreshActive();
      this.activeCount = 0;
   }

   public final BaseActor getActive(int index) {
      return index < this.activeCount ? this.activeSlots[index] : null;
   }

   public final void updateAll(int delta) {
      for(int i = 0; i < this.activeCount; ++i) {
         this.activeSlots[i].update(delta);
      }

   }

   public final void renderAll(Graphics graphics) {
      for(int i = 0; i < this.activeCount; ++i) {
         if (this.activeSlots[i] != null) {
            this.activeSlots[i].paint(graphics);
         }
      }

   }
}
