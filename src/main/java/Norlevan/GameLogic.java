package Norlevan;

import javax.microedition.lcdui.Graphics;

/**
 * What GameView2 drives: one step of the game a timer tick, the paint, the keys, and the canvas
 * being hidden or shown again.
 */
public interface GameLogic {
   void tick();

   void paint(Graphics graphics);

   void keyPressed(int keyCode);

   void keyReleased(int keyCode);

   /**
    * Called when the canvas is hidden, so the game can stop its updates.
    */
   void onHide();

   void onShow();
}
