package Norlevan;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Joins the MIDlet to its canvas: GameView2 calls it each timer tick, each paint and on each
 * key. It also holds the key traces and the flags other screens share.
 */
public final class DebugLog implements GameLogic {
   public static String trace = "";
   public static String log = "";
   public static boolean loaded = false;
   public static boolean enabled = false;
   public static boolean autoComplete = false;
   // About 12 frames a second, which the game's tick-counted timings are made for
   private static final int FRAME_PERIOD = 80;
   private NorlevanPets midlet;
   private GameView2 view;

   public DebugLog(NorlevanPets midlet) {
      this.midlet = midlet;
      // The canvas is made once here and kept, so flush later shows this same GameView2.
      this.view = new GameView2(this);
   }

   /**
    * Shows the canvas full screen and starts its timer. Called last in startApp, once
    * NorlevanPets.screen and NorlevanPets.instance are set.
    */
   public static void flush() {
      GameView2 view = NorlevanPets.screen.view;
      view.setFullScreenMode(true);
      Display.getDisplay(NorlevanPets.instance).setCurrent(view);
      // An 80 ms period; Game.start in the tests restarts this timer at 20 ms.
      view.start(FRAME_PERIOD, 1);
   }

   public final void tick() {
      // Each timer tick runs one step of the MIDlet's game loop.
      this.midlet.run();
   }

   public final void paint(Graphics graphics) {
      // world is null until the MIDlet has made it, so an early paint draws nothing.
      if (this.midlet.world != null) {
         this.midlet.world.paint(graphics);
      }
   }

   public final void keyPressed(int keyCode) {
      this.midlet.keyPressed(keyCode);
   }

   public final void keyReleased(int keyCode) {
      this.midlet.keyReleased(keyCode);
   }

   /**
    * State 3 stops the game's updates; NorlevanPets.keyReleased resumes it.
    */
   public final void onHide() {
      // Only the flag changes here; ticks still reach midlet.run, and job16 checks that level.tick
      // stays put while state is 3.
      NorlevanPets.state = 3;
   }

   public final void onShow() {
   }
}
