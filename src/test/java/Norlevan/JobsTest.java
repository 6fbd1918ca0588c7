/*
 * Plays the game end to end in Game's headless device, one test per job, pressing the canvas' keys
 * and polling the static fields of NorlevanPets, GameView, DialogScreen and IntroScreen until the
 * expected screen appears. The canvas timer runs the game while the test thread only waits, so
 * every check is a timed Game.waitFor. The MIDlet is started once per JVM and its state carries
 * from test to test, so the tests run in name order and each later one first returns to the menu
 * or a level. Fields are changed only inside Game.frozen, which stops the game's updates while the
 * change is made.
 */
package Norlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each job of the game, driven through the canvas' keys in the headless device.
 * The first test sees the MIDlet's own start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

   /**
    * Must run first: Game.start launches the MIDlet only on its first call, so only this test sees
    * the intro loading (GameView state 0). Key 53 then leads to the title (screenState 0), and a
    * second press leads to the main menu (screenState 1).
    */
   @Test
   public void job01StartShowsIntroThenTitleAndMenu() throws Exception {
      Game.start();
      Game.waitFor("the intro to load", 10000, () -> GameView.currentState == 0 && IntroScreen.state == 1);
      // The English texts are loaded at start, and entry 12 is the new game label.
      assertEquals("NEW GAME", IntroScreen.texts[12]);
      assertNotNull(GameData.frameImage);
      Game.press(53);
      Game.waitFor("the title", 3000, () -> GameView.currentState == 1 && DialogScreen.screenState == 0);
      Game.press(53);
      Game.waitFor("the main menu", 3000, () -> DialogScreen.screenState == 1);
   }

   @Test
   public void job02MainMenuScrollsAndSelects() throws Exception {
      Game.toMenu();
      Game.frozen(() -> {
         // A savedPetIndex of -1 means no saved game, and updateLayoutIndex picks the menu layout
         // from it, so item 27 (the continue item, which job08 selects) must be missing.
         NorlevanPets.savedPetIndex = -1;
         DialogScreen.updateLayoutIndex();
      });
      for (byte item : DialogScreen.menuLayouts[DialogScreen.layoutIndex]) {
         assertTrue("no continue without a saved game", item != 27);
      }
      // -2 moves the cursor down and -1 moves it up; up from item 0 wraps to the last item.
      Game.press(-2);
      Game.waitFor("the cursor to move down", 2000, () -> DialogScreen.cursor == 1 && DialogScreen.scrollDelta == 0);
      Game.press(-1);
      Game.waitFor("the cursor to move up", 2000, () -> DialogScreen.cursor == 0 && DialogScreen.scrollDelta == 0);
      Game.press(-1);
      Game.waitFor("the cursor to wrap", 2000, () -> DialogScreen.cursor == DialogScreen.menuLayouts[0].length - 1 && DialogScreen.scrollDelta == 0);
      // -6 on the main menu opens the exit dialog (screenState 9), and -7 closes it again.
      Game.press(-6);
      Game.waitFor("the exit dialog", 2000, () -> DialogScreen.screenState == 9);
      Game.press(-7);
      Game.waitFor("the menu again", 2000, () -> DialogScreen.screenState == 1);
   }

   @Test
   public void job03NewGameConfirmsThenPlaysTheWorldIntro() throws Exception {
      Game.toMenu();
      Game.frozen(() -> {
         // A saved index of 5 counts as a saved game, so new game asks for confirmation first
         // (screenState 10).
         NorlevanPets.savedPetIndex = 5;
         DialogScreen.updateLayoutIndex();
      });
      Game.press(53);
      Game.waitFor("the confirmation", 2000, () -> DialogScreen.screenState == 10);
      Game.press(53);
      // animFrame above 1 means the scene has started running, and from then on 53 skips it, as in
      // Game.playLevel.
      Game.waitFor("the intro scene", 10000, () -> GameView.currentState == 2 && GameView.sceneActive && GameView.animFrame > 1);
      assertEquals(0, GameView.difficultyLevel);
      assertNotNull(GameView.pulseImage);
      Game.press(53);
      Game.waitFor("level 0 to play", 10000, () -> NorlevanPets.instance.level != null && NorlevanPets.instance.level.isLoaded() && NorlevanPets.instance.level.timed);
      assertEquals(0, NorlevanPets.currentLevel);
      // Level 0 starts with a single pet.
      assertEquals(1, NorlevanPets.instance.level.entityPool.activeCount);
   }

   @Test
   public void job04PlayMovesShootsShrinksPopsAndBreaksBlocks() throws Exception {
      // Level 1 starts with two pets, as the loop at 880 relies on.
      GameSession level = Game.playLevel(1);
      Constants player = level.player;
      int x = player.posX;
      // -4 walks right; a 40 ms hold spans at least one tick of the 20 ms test timer.
      Game.view.keyPressed(-4);
      Thread.sleep(40);
      Game.view.keyReleased(-4);
      assertTrue(player.posX > x);
      Bouncer pig = Game.pet(0);
      Bouncer other = Game.pet(1);
      int width = pig.drawW;
      int score = NorlevanPets.instance.baseScore;
      // A shot can miss, so the test tries up to ten shots until the first hit moves the pig from
      // index 0 to 1 and makes it smaller.
      for (int i = 0; i < 10 && pig.curIndex == 0; i++) {
         Game.shoot(pig);
      }
      assertEquals(1, pig.curIndex);
      assertTrue(pig.drawW < width);
      // Each round parks the other pet out of the way, so only the pig can be hit, and it keeps
      // being shot until it pops and leaves the pool.
      for (int i = 0; i < 20 && level.entityPool.activeCount == 2; i++) {
         Game.park(other);
         Game.shoot(pig);
      }
      Game.waitFor("the pop", 2000, () -> level.entityPool.activeCount == 1);
      // baseScore is measured from before the first shot, so the shrinking hits added nothing to
      // it and the pop added exactly the pet's points.
      assertEquals(score + pig.points, NorlevanPets.instance.baseScore);
      // The block row of level 1 lies at row 9, columns 6 to 9
      Game.park(other);
      Game.walkTo(7);
      // The board is 16 cells across (176 / 11), row-major as in TileMap.tileIndex, so cell (7, 9)
      // is entry 151.
      assertTrue(level.tileMap.solid[9 * 16 + 7] != 0);
      Game.press(53);
      Game.waitFor("the shot", 3000, () -> !player.hooked);
      // A harpoon hit on a block clears it in both the collision map and the board layer.
      assertEquals(0, level.tileMap.solid[9 * 16 + 7]);
      assertEquals(0, level.tileMap.layer.getCell(7, 9));
   }

   @Test
   public void job05ChickRegrowsFromAnOddSize() throws Exception {
      // The first pet of level 4 is a chick (mode 1).
      GameSession level = Game.playLevel(4);
      Bouncer chick = Game.pet(0);
      assertEquals(1, chick.mode);
      Game.park(chick);
      // Index 1 is an odd size; the chick holds it for at least 400 ms, then grows back to index
      // 0.
      Game.frozen(() -> chick.moveToIndex(1));
      Thread.sleep(400);
      assertEquals(1, chick.curIndex);
      Game.waitFor("the chick to grow back", 5000, () -> chick.curIndex == 0);
      // The lives are still the 9 set by playLevel, so the parked chick never reached the player.
      assertEquals(9, NorlevanPets.lives);
   }

   @Test
   public void job06LosingTheLastLifeEndsThroughTheScoreScreen() throws Exception {
      GameSession level = Game.playLevel(1);
      Constants player = level.player;
      Game.frozen(() -> {
         NorlevanPets.lives = 1;
         NorlevanPets.instance.score = 1500;
      });
      // Runs twice. Each time the pig is dropped at y 120 straight over the player, and busy marks
      // the player's losing hop. The first loss leaves 0 lives and restarts the level; the second,
      // at -1, ends the game.
      for (int life = 0; life >= -1; life--) {
         Bouncer pig = Game.pet(0);
         Game.frozen(() -> pig.setPosition(player.posX + player.hitWidth / 2 - pig.drawW / 2, 120));
         Game.waitFor("the hop", 3000, () -> NorlevanPets.busy);
         int lives = life;
         if (life == 0) {
            Game.waitFor("the restart", 5000, () -> NorlevanPets.lives == lives && level.timed && !NorlevanPets.busy);
            Thread.sleep(200);
         }
      }
      Game.waitFor("the score screen", 5000, () -> GameView.currentState == 3);
      Game.waitFor("the total", 5000, () -> GameView.scoreStage > 2);
      Game.press(53);
      Game.waitFor("the high-score table", 5000, () -> GameView.currentState == 1 && DialogScreen.screenState == 6);
      // timerRunning is still true because name entry is open on the table, the same flag job09
      // waits on.
      assertTrue(NorlevanPets.timerRunning);
      assertEquals("1500", NorlevanPets.scoreValues[NorlevanPets.nameEntry]);
   }

   @Test
   public void job07ClearingALevelCountsTheScoreAndMovesOn() throws Exception {
      GameSession level = Game.playLevel(1);
      Game.frozen(() -> {
         NorlevanPets.instance.score = 2000;
         NorlevanPets.nextLifeScore = 3000;
         NorlevanPets.lives = 2;
      });
      // Up to 40 rounds; each round shoots the last pet that is not already popping, until the
      // level is won (waiting).
      for (int i = 0; i < 40 && !NorlevanPets.waiting; i++) {
         for (int k = level.entityPool.activeCount - 1; k >= 0; k--) {
            if (!Game.pet(k).overlay.active) {
               Game.shoot(Game.pet(k));
               break;
            }
         }
      }
      Game.waitFor("the score screen", 5000, () -> GameView.currentState == 3);
      // Clearing the level gives a bonus of 1000 by time.
      assertEquals(1000, NorlevanPets.instance.bonus);
      int lives = NorlevanPets.lives;
      Game.waitFor("the total", 5000, () -> GameView.scoreStage > 2);
      Thread.sleep(100);
      // The total is the 2000 already held, 100 earned in play, and the 1000 bonus.
      assertEquals(2000 + 100 + 1000, GameView.scoreValue);
      // The total of 3100 passes nextLifeScore (3000), which gives one extra life.
      assertEquals(lives + 1, NorlevanPets.lives);
      Game.press(53);
      Game.waitFor("level 2", 10000, () -> NorlevanPets.currentLevel == 2 && NorlevanPets.instance.level != null && NorlevanPets.instance.level.isLoaded());
      // Moving on saves the next level and the total score.
      assertEquals(2, NorlevanPets.savedPetIndex);
      assertEquals(3100, NorlevanPets.savedScore);
   }

   @Test
   public void job08ContinueRestoresTheSavedGame() throws Exception {
      Game.toMenu();
      // Saves and then reads back from the record store, which Game.start keeps in memory, as a
      // restart would.
      Game.frozen(() -> {
         NorlevanPets.savedPetIndex = 5;
         NorlevanPets.savedScore = 4321;
         NorlevanPets.savedLives = 3;
         NorlevanPets.saveProgress();
         // What a restart reads back in startApp
         NorlevanPets.savedPetIndex = -1;
         NorlevanPets.savedScore = -1;
         NorlevanPets.savedLives = -1;
         NorlevanPets.loadProgress();
      });
      Game.menuTo(27);
      Game.waitFor("level 5", 10000, () -> NorlevanPets.currentLevel == 5 && NorlevanPets.instance.level != null && NorlevanPets.instance.level.isLoaded());
      assertEquals(4321, NorlevanPets.instance.score);
      assertEquals(3, NorlevanPets.lives);
   }

   @Test
   public void job09HighScoreNameIsTypedByMultiTap() throws Exception {
      Game.toMenu();
      Game.frozen(() -> {
         // With lives at -1, reset(3) goes straight to the score screen; the huge nextLifeScore
         // means no extra life is awarded there.
         NorlevanPets.instance.score = 12000;
         NorlevanPets.instance.baseScore = 0;
         NorlevanPets.instance.bonus = 0;
         NorlevanPets.lives = -1;
         NorlevanPets.nextLifeScore = 99999999;
         NorlevanPets.instance.world.reset(3);
      });
      Game.waitFor("the total", 5000, () -> GameView.currentState == 3 && GameView.scoreStage > 2);
      Game.press(53);
      Game.waitFor("the name entry", 5000, () -> DialogScreen.screenState == 6 && NorlevanPets.timerRunning);
      int row = NorlevanPets.nameEntry;
      assertEquals("12000", NorlevanPets.scoreValues[row]);
      // Multi-tap entry: each 400 ms pause commits a letter. One press of 50 gives A and two give
      // B; 51 gives D, which -7 then deletes; 52 gives G. -5 ends the entry, which gives ABG.
      Game.press(50);
      Thread.sleep(400);
      Game.press(50, 50);
      Thread.sleep(400);
      Game.press(51);
      Thread.sleep(400);
      Game.press(-7);
      Game.press(52);
      Thread.sleep(400);
      Game.press(-5);
      Game.waitFor("the name", 2000, () -> !NorlevanPets.timerRunning);
      assertEquals("ABG", NorlevanPets.names[row]);
   }

   @Test
   public void job10OptionsSwitchLanguageAndSound() throws Exception {
      Game.toMenu();
      Game.menuTo(11);
      Game.waitFor("the options", 2000, () -> DialogScreen.screenState == 2);
      Game.press(53);
      Game.waitFor("the language list", 2000, () -> DialogScreen.screenState == 3);
      // Paints the options screen once into an off-screen 176 by 208 image while the game is
      // frozen.
      Game.frozen(() -> GameView.menuScreen.paint(Image.createImage(176, 208).getGraphics()));
      // The second language in the list is French, as in IntroScreen.fileNames; choosing it
      // reloads every text group and returns to the options (state 2).
      Game.press(-2, 53);
      Game.waitFor("French texts", 3000, () -> "NOUVEAU JEU".equals(IntroScreen.texts[12]) && DialogScreen.screenState == 2);
      assertEquals("LES ANIMAUX DE", IntroScreen.storyLines[0]);
      assertEquals("IL ETAIT UNE FOIS", IntroScreen.levelLabels[0][0]);
      Game.press(53, -2, 53);
      Game.waitFor("English texts", 3000, () -> "NEW GAME".equals(IntroScreen.texts[12]) && DialogScreen.screenState == 2);
      // The next option switches sound: on starts track 0, and off sets currentTrack to -1.
      Game.press(-2, 53);
      Game.waitFor("the music", 2000, () -> NorlevanPets.soundEnabled && NorlevanPets.currentTrack == 0);
      Game.press(53);
      Game.waitFor("silence", 2000, () -> !NorlevanPets.soundEnabled && NorlevanPets.currentTrack == -1);
   }

   @Test
   public void job11PagesTurnFourLinesAtATime() throws Exception {
      Game.toMenu();
      Game.menuTo(10);
      Game.waitFor("the about page", 2000, () -> DialogScreen.screenState == 8);
      // Entry 0 of the about lines is the version text, and entry 1 is the game's name.
      assertEquals("V1.0.0", IntroScreen.aboutLines[0]);
      assertEquals("Norlevan'pets", IntroScreen.aboutLines[1]);
      // The asserted values show that -2 turns pages forward and -1 back, and that listIndex stops
      // at the last page: 1 for about and 2 for the story.
      Game.press(-2, -2);
      assertEquals(1, DialogScreen.listIndex);
      Game.press(-1, -7);
      assertEquals(0, DialogScreen.listIndex);
      Game.menuTo(31);
      Game.waitFor("the story page", 2000, () -> DialogScreen.screenState == 5);
      Game.press(-2, -2, -2);
      assertEquals(2, DialogScreen.listIndex);
      Game.press(-7);
      Game.menuTo(15);
      Game.waitFor("the help page", 2000, () -> DialogScreen.screenState == 7);
   }

   @Test
   public void job12InGameMenuResumesAndLeavesForTheMainMenu() throws Exception {
      Game.playLevel(1);
      // -6 during play pauses the game and opens the in-game list; 53 on its first item resumes.
      Game.press(-6);
      Game.waitFor("the pause list", 2000, () -> NorlevanPets.paused && DialogScreen.subState == 0);
      Game.press(53);
      Game.waitFor("the game again", 2000, () -> !NorlevanPets.paused);
      Game.press(-6, -2);
      Game.waitFor("help in the list", 2000, () -> DialogScreen.scrollIndex == 1 && DialogScreen.scrollDelta == 0);
      Game.press(53);
      assertEquals(1, DialogScreen.subState);
      Game.press(-7, -2);
      Game.waitFor("options in the list", 2000, () -> DialogScreen.scrollIndex == 2 && DialogScreen.scrollDelta == 0);
      Game.press(53, 53);
      Game.waitFor("the language list", 2000, () -> DialogScreen.subState == 5);
      // The image is filled with a marker colour, the language list is painted over it, and one
      // pixel is read at y 180, below the 176 px play area. getRGB returns it with full alpha, so
      // a value of 0xff123456 would mean no soft keys were drawn there.
      Image shot = Image.createImage(176, 208);
      int[] softKey = new int[1];
      Game.frozen(() -> {
         Graphics g = shot.getGraphics();
         g.setColor(0x123456);
         g.fillRect(0, 0, 176, 208);
         DialogScreen.paintSubState(g);
         shot.getRGB(softKey, 0, 1, 4, 180, 1, 1);
      });
      assertNotEquals("the soft keys under the language list", 0xff123456, softKey[0]);
      Game.press(-7, -7);
      Game.press(-2);
      Game.waitFor("the main menu item", 2000, () -> DialogScreen.scrollIndex == 3 && DialogScreen.scrollDelta == 0);
      // The first 53 picks the main menu item and the second one confirms it; the wait then checks
      // that paused is cleared as well.
      Game.press(53, 53);
      Game.waitFor("the main menu", 3000, () -> GameView.currentState == 1 && DialogScreen.screenState == 1 && !NorlevanPets.paused);
   }

   @Test
   public void job14LevelCodeStartsALevelFromMenuAndScoreScreen() throws Exception {
      Game.toMenu();
      // A level code is typed between two 35 keys on the menu and again on the score screen; the
      // waits expect level 3 and level 11.
      Game.press(35, 51, 49, 48, 52, 35);
      Game.waitFor("level 3", 10000, () -> NorlevanPets.currentLevel == 3 && NorlevanPets.instance.level != null && NorlevanPets.instance.level.isLoaded());
      // autoComplete lets the level end without any play.
      DebugLog.autoComplete = true;
      Game.waitFor("the score screen", 10000, () -> GameView.currentState == 3);
      Game.press(35, 51, 49, 49, 50, 35);
      Game.waitFor("level 11", 10000, () -> NorlevanPets.currentLevel == 11 && NorlevanPets.instance.level != null && NorlevanPets.instance.level.isLoaded());
   }

   @Test
   public void job15LastBossLeadsToTheEndSceneAndHighScores() throws Exception {
      Game.toMenu();
      Game.frozen(() -> {
         NorlevanPets.lives = 2;
         DebugLog.autoComplete = true;
         // Level 41 is the last one; after its score screen comes the end scene (difficultyLevel
         // 2), then the high-score table.
         NorlevanPets.instance.startGame(41);
         NorlevanPets.instance.score = 30000;
         NorlevanPets.instance.world.reset(2);
      });
      Game.waitFor("the score screen", 10000, () -> GameView.currentState == 3 && GameView.scoreStage > 2);
      Game.press(53);
      Game.waitFor("the end scene", 10000, () -> GameView.sceneActive && GameView.animFrame > 1);
      assertEquals(2, GameView.difficultyLevel);
      Game.press(53);
      Game.waitFor("the high-score table", 5000, () -> GameView.currentState == 1 && DialogScreen.screenState == 6);
      // The final total takes the top row of the table.
      assertEquals(String.valueOf(NorlevanPets.totalScore), NorlevanPets.scoreValues[0]);
   }

   @Test
   public void job16HiddenCanvasStopsTheGameUntilAKey() throws Exception {
      GameSession level = Game.playLevel(1);
      Display display = Display.getDisplay(NorlevanPets.instance);
      // Showing another displayable hides the canvas, and onHide sets state 3, which stops the
      // updates.
      display.setCurrent(new Form("away"));
      Game.waitFor("the pause", 2000, () -> NorlevanPets.state == 3);
      int tick = level.tick;
      Thread.sleep(200);
      assertEquals(tick, level.tick);
      display.setCurrent(Game.view);
      Thread.sleep(100);
      // Showing the canvas again does not resume the game, because onShow does nothing; the next
      // key resumes it through NorlevanPets.keyReleased.
      assertEquals(tick, level.tick);
      Game.press(53);
      Game.waitFor("the game again", 2000, () -> level.tick > tick);
      assertFalse(NorlevanPets.paused);
   }
}
