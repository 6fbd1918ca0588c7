package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A pet's pop: its pop image drifts to one side for a few ticks, then the pet leaves play. The
 * last pet to leave clears the level.
 */
public final class Overlay {
   public boolean active = false;
   private Sprite sprite;
   private Bouncer pet;
   private int x;
   private int y;
   private int drift;
   private int ticks;

   public final void attach(int imageId, Bouncer pet) {
      // The pop image comes from the level's sprite cache, so attach needs a level in place.
      this.sprite = NorlevanPets.instance.level.spriteCache.getSprite(imageId);
      this.pet = pet;
   }

   /**
    * type is the signed hit offset: a hit left of the pet's centre (type above 0) sends the pop
    * to the right, one right of it to the left; 0 leaves it in place.
    */
   public final void start(int x, int y, int type) {
      this.x = x;
      this.y = y;
      // 3 px a tick; over the seven ticks until the pop ends, that is 21 px.
      this.drift = type > 0 ? 3 : (type < 0 ? -3 : 0);
      this.ticks = 6;
      this.active = true;
   }

   public final void tick() {
      this.x += this.drift;
      --this.ticks;
      // Ticks runs 6 down to -1, so the pet leaves the pool on the seventh tick; when no pet is
      // left active, the level is rewarded.
      if (this.ticks < 0) {
         this.active = false;
         GameSession level = NorlevanPets.instance.level;
         level.entityPool.release(this.pet);
         if (level.entityPool.activeCount == 0) {
            level.rewardByTime();
         }
      }
   }

   public final void paint(Graphics g) {
      this.sprite.setPosition(this.x + NorlevanPets.mode, this.y + NorlevanPets.speed);
      this.sprite.paint(g);
   }

   /**
    * Drops the references so the sprite and pet are not held past the level.
    */
   public final void clear() {
      this.sprite = null;
      this.pet = null;
   }
}
