package Norlevan;

import javax.microedition.lcdui.Graphics;

/**
 * What the pool (SpriteListener) holds: an object that is switched in and out of play, stepped
 * each tick, painted each frame and torn down with the level.
 */
public abstract class BaseActor {
   /**
    * Starts out of play until setActive switches it in.
    */
   public boolean active = false;

   public void setActive(boolean active) {
      this.active = active;
   }

   public void update(int delta) {
   }

   public void paint(Graphics graphics) {
   }

   public void destroy() {
   }
}
