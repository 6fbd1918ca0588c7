/*
 * Caches up to 32 sprites keyed by integer id: getSprite returns a cached instance when one
 * matches and otherwise builds one through GameData.createSprite into the first free slot. A full
 * cache returns null without building anything.
 */
package Norlevan;

import javax.microedition.lcdui.game.Sprite;

public final class SpriteCache {
   private Sprite[] sprites = new Sprite[32];
   private int[] spriteIds = new int[32];

   public SpriteCache() {
      this.reset();
   }

   public final void clear() {
      this.reset();
      this.sprites = null;
      this.spriteIds = null;
   }

   private void reset() {
      for(int i = 0; i < 32; ++i) {
         this.sprites[i] = null;
         this.spriteIds[i] = -1;
      }

   }

   /**
    * getSprite calls this only after finding no match, so the duplicate check here does not return
    * in that path.
    */
   private Sprite createSprite(int id) {
      for(int i = 0; i < 32; ++i) {
         if (this.sprites[i] != null && this.spriteIds[i] == id) {
            return null;
         }
      }

      for(int slot = 0; slot < 32; ++slot) {
         if (this.sprites[slot] == null) {
            this.sprites[slot] = GameData.createSprite(id);
            this.spriteIds[slot] = id;
            return this.sprites[slot];
         }
      }

      return null;
   }

   public final Sprite getSprite(int id) {
      for(int i = 0; i < 32; ++i) {
         if (this.sprites[i] != null && this.spriteIds[i] == id) {
            return this.sprites[i];
         }
      }

      return this.createSprite(id);
   }
}
