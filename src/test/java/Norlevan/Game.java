package Norlevan;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet once in MicroEmulator's headless device, in this JVM, and drives it the way a
 * player does: keys go to the canvas, the canvas' timer runs the game.
 */
final class Game {
   /**
    * Set once; every test in the JVM shares this one MIDlet and canvas.
    */
   static GameView2 view;

   /**
    * Synchronized with the null check, so the MIDlet starts only once however many tests call
    * this.
    */
   static synchronized void start() throws Exception {
      if (view == null) {
         // A memory record store, so saved games and scores do not carry over between runs.
         Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "Norlevan.jad", "Norlevan.NorlevanPets"});
         waitFor("the canvas", 10000, () -> NorlevanPets.instance != null && Display.getDisplay(NorlevanPets.instance).getCurrent() instanceof GameView2 && ((GameView2) Display.getDisplay(NorlevanPets.instance).getCurrent()).isRunning());
         view = (GameView2) Display.getDisplay(NorlevanPets.instance).getCurrent();
         // Then four times the game's pace, as its timings count ticks. The intro loads first at
         // its own pace: its long steps must not overlap a tick of the new timer.
         waitFor("the intro to load", 10000, () -> IntroScreen.state == 1);
         // The timer is restarted inside frozen, so no game update runs while it is replaced.
         frozen(() -> view.start(20, 1));
      }
   }

   interface Check {
      boolean holds() throws Exception;
   }

   static void waitFor(String what, long millis, Check check) throws Exception {
      // Polls every 5 ms; the check runs at least once, even with a zero timeout.
      long end = System.currentTimeMillis() + millis;
      while (!check.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(5);
      }
   }

   static void press(int... keys) throws Exception {
      for (int key : keys) {
         view.keyPressed(key);
         view.keyReleased(key);
         // 60 ms gives about three 20 ms ticks to handle each key before the next one.
         Thread.sleep(60);
      }
   }

   /**
    * Runs action with the game's updates stopped, as while the canvas is hidden.
    */
   static void frozen(Runnable action) throws Exception {
      NorlevanPets.state = 3;
      // Lets a tick already under way finish before action touches game state.
      Thread.sleep(60);
      try {
         action.run();
      } finally {
         // Always resumes with state 1, whatever the state was before.
         NorlevanPets.state = 1;
      }
   }

   /**
    * Brings the game to the main menu, with no level and no dialog open.
    */
   static void toMenu() throws Exception {
      start();
      frozen(() -> {
         NorlevanPets.paused = false;
         NorlevanPets.timerRunning = false;
         NorlevanPets.clearCode();
         DialogScreen.subState = 0;
         DialogScreen.screenState = 1;
         DialogScreen.cursor = 0;
         // With no level, resetting the world to 1 brings back the menu from any screen.
         NorlevanPets.instance.level = null;
         NorlevanPets.instance.world.reset(1);
      });
      // scrollDelta 0 is awaited here, as the menu tests do before each key.
      waitFor("the main menu", 5000, () -> GameView.currentState == 1 && DialogScreen.screenState == 1 && DialogScreen.scrollDelta == 0);
   }

   /**
    * Starts level index as the menu's level code does, and waits until play is timed.
    */
   static GameSession playLevel(int index) throws Exception {
      toMenu();
      frozen(() -> {
         NorlevanPets.instance.startGame(index);
         NorlevanPets.instance.world.reset(2);
         // Nine lives, which job05 checks are all still there.
         NorlevanPets.lives = 9;
      });
      waitFor("level " + index, 20000, () -> {
         if (GameView.sceneActive && GameView.animFrame > 1) {
            // The 5 key (Canvas.KEY_NUM5 is 53) skips the world intro scene whenever it is up.
            press(53);
         }
         GameSession level = NorlevanPets.instance.level;
         // Loaded, timed, and neither busy nor waiting: play is running.
         return level != null && level.isLoaded() && level.timed && !NorlevanPets.busy && !NorlevanPets.waiting;
      });
      // The pets and the player start moving a few ticks after the prompt
      Thread.sleep(200);
      return NorlevanPets.instance.level;
   }

   /**
    * From the main menu, scrolls down to the item with that label and selects it.
    */
   static void menuTo(int item) throws Exception {
      // The item must be in the current layout; the cursor wraps, so otherwise this never ends.
      while (DialogScreen.menuLayouts[DialogScreen.layoutIndex][DialogScreen.cursor] != item) {
         press(-2);
         waitFor("the menu scroll", 2000, () -> DialogScreen.scrollDelta == 0);
      }
      press(53);
   }

   /**
    * Puts the pet straight above the player and fires the harpoon; returns once the shot is over.
    */
   static void shoot(Bouncer pet) throws Exception {
      Constants player = NorlevanPets.instance.level.player;
      frozen(() -> {
         // Puts the pet's centre over the player's centre at y 20; velX 0 stops it drifting
         // sideways.
         pet.setPosition(player.posX + player.hitWidth / 2 - pet.drawW / 2, 20);
         pet.velX = 0;
      });
      press(53);
      // Over once the harpoon is no longer out, or once NorlevanPets.waiting is set.
      waitFor("the shot", 3000, () -> !player.hooked || NorlevanPets.waiting);
      // Keeps the pet away from the player between shots.
      park(pet);
   }

   /**
    * Keeps the pet bouncing in place at the side of the play area away from the player.
    */
   static void park(Bouncer pet) throws Exception {
      Constants player = NorlevanPets.instance.level.player;
      frozen(() -> {
         // A player in the left half (posX below 88 of 176) sends the pet to the right edge;
         // otherwise it goes to x 0.
         pet.setPosition(player.posX < 88 ? 176 - pet.drawW : 0, 20);
         pet.velX = 0;
      });
   }

   /**
    * Walks the player with the arrow keys until its centre is in that 11 px column.
    */
   static void walkTo(int column) throws Exception {
      Constants player = NorlevanPets.instance.level.player;
      // At most 100 steps. The column is the player's centre over 11, so a centre of 82 is column
      // 7.
      for (int i = 0; i < 100 && (player.posX + player.hitWidth / 2) / 11 != column; i++) {
         // -4 walks right, as job04 shows, and -3 walks left.
         int key = (player.posX + player.hitWidth / 2) / 11 < column ? -4 : -3;
         view.keyPressed(key);
         Thread.sleep(20);
         view.keyReleased(key);
         Thread.sleep(20);
      }
   }

   static Bouncer pet(int i) {
      return (Bouncer) NorlevanPets.instance.level.entityPool.getActive(i);
   }
}
