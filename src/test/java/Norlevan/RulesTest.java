/*
 * Tests that drive the running game through the Game helper and check the static state that its
 * screens, levels and pets leave behind. Each test first puts the game into a known place with
 * toMenu, start or playLevel. Game.frozen runs a block with the game's own updates stopped, so
 * stepping pets by hand cannot race the game loop. Some checks instead sleep so that a paint can
 * run, because a hurt or a name entry only moves on at the next paint or tick.
 */
package Norlevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The rules the jobs rest on, checked on the running MIDlet's own objects. Where a test steps
 * objects itself, the game's own updates are stopped first.
 */
public class RulesTest {

   @Test
   public void textsAreReadAsIndexedEntriesAndPagesSplitIntoLines() throws Exception {
      Game.toMenu();
      String[] lines = new String[3];
      // Lines split on CRLF fill the array from the start. A trailing terminator adds no empty
      // entry, so the third slot stays null.
      NorlevanPets.splitLines("ONE\r\nTWO\r\n", lines);
      assertArrayEquals(new String[]{"ONE", "TWO", null}, lines);
      assertEquals("YES", IntroScreen.texts[2]);
      assertEquals("MAIN MENU", IntroScreen.texts[37]);
      assertEquals(12, IntroScreen.helpLines.length);
      assertEquals("4 AND 6 OR", IntroScreen.helpLines[0]);
      // The help page has fewer than twelve lines, so its last slot stays null.
      assertNull(IntroScreen.helpLines[11]);
      assertEquals(3, IntroScreen.levelLabels.length);
      assertEquals(8, IntroScreen.levelLabels[2].length);
      assertEquals("THE LAST BOSS IS DOWN.", IntroScreen.levelLabels[2][0]);
      // An entry that is present but empty is kept as an empty string rather than null.
      assertEquals("", IntroScreen.levelLabels[1][7]);
   }

   @Test
   public void levelDataGivesEachLevelItsPetsBoundsAndBlocks() throws Exception {
      Game.toMenu();
      GameData.loadLevel(23);
      assertEquals(3, GameData.levelRegions.length);
      // Each region of level 23 is read as a row of five ints.
      assertArrayEquals(new int[]{13, 2, 1, 2, 2}, GameData.levelRegions[2]);
      assertEquals(27, GameData.levelLeftPercent);
      assertEquals(76, GameData.levelRightPercent);
      GameData.loadLevel(21);
      assertEquals(1, GameData.levelRegions.length);
      assertArrayEquals(new int[]{7, 4, 4, 2, 0}, GameData.levelRegions[0]);
      GameData.loadLevel(43);
      // A level without regions gets an empty array, not null.
      assertEquals(0, GameData.levelRegions.length);
      byte[][] map = NorlevanPets.instance.loadLevelMap(1);
      // The map is indexed row first. Row 9, column 6 is the block that the pet test reaches at x
      // = 6 * 11.
      assertEquals(1, map[9][6]);
      assertEquals(0, map[8][6]);
   }

   @Test
   public void poolActivatesInSlotOrderAndKeepsTheActiveOnesPacked() throws Exception {
      Game.start();
      // The pool has room for two active actors. The third add is accepted, but it can never be
      // handed out while both slots are in use.
      SpriteListener pool = new SpriteListener(2);
      BaseActor first = new BaseActor() {
      };
      BaseActor second = new BaseActor() {
      };
      pool.add(first);
      pool.add(second);
      pool.add(new BaseActor() {
      });
      assertEquals(0, pool.activeCount);
      assertSame(first, pool.acquire());
      assertSame(second, pool.acquire());
      assertNull(pool.acquire());
      // Releasing the first actor moves the second down into slot 0, so the active ones stay
      // packed from index 0.
      pool.release(first);
      assertEquals(1, pool.activeCount);
      assertSame(second, pool.getActive(0));
      assertNull(pool.getActive(1));
      // A released actor is handed out again by the next acquire.
      assertSame(first, pool.acquire());
      pool.releaseAll();
      assertEquals(0, pool.activeCount);
   }

   @Test
   public void blocksStopPetsOnlyAtTheirOpenFacesAndComeBackOnReset() throws Exception {
      Game.playLevel(1);
      SpriteLayer board = new SpriteLayer();
      board.setSize(16, 16);
      // fillRect takes x, y, width, height and value. This call sets cells 4 to 7 of row 8 as a
      // platform, and the next call sets rows 2 to 7 of column 12 as a wall.
      board.fillRect(4, 8, 4, 1, 1);
      board.fillRect(12, 2, 1, 6, 1);
      TileMap map = new TileMap();
      map.setBoard(board);
      // build works in steps and returns true only when it has finished, so the loop runs it to
      // the end.
      while (!map.build()) {
      }
      // A pig (three cells) standing on the platform, and one whose top row touches it from below
      assertEquals(1, map.flagsAt(3, 5, 0));
      assertEquals(2, map.flagsAt(5, 8, 0));
      // A small pig beside the wall: a wall past its right side, then one in its own column
      assertEquals(4, map.flagsAt(11, 4, 2));
      assertEquals(8, map.flagsAt(12, 4, 2));
      // A big pig beside the wall gets no floor from the wall's cells
      assertEquals(4, map.flagsAt(9, 3, 0));
      // The empty top-left corner sets no bits.
      assertEquals(0, map.flagsAt(0, 0, 0));
      int cell = map.tileIndex(5, 8, null);
      // clearTile empties both the solid table and the board cell, and reset restores both from
      // the built state.
      map.clearTile(cell, 5, 8, null, 0);
      assertEquals(0, map.solid[cell]);
      assertEquals(0, board.getCell(5, 8));
      map.reset();
      assertEquals(1, map.solid[cell]);
      assertEquals(1, board.getCell(5, 8));
      // Coordinates outside the board fall back to the last slot of the solid table.
      assertEquals(map.solid.length - 1, map.tileIndex(-1, 20, null));
   }

   @Test
   public void petsBounceOffWallsFloorAndBlocks() throws Exception {
      GameSession level = Game.playLevel(1);
      Bouncer pig = Game.pet(0);
      Game.frozen(() -> {
         // Starting two pixels from the left edge and moving left, three steps are enough to reach
         // the wall and reverse.
         pig.setPosition(2, 40);
         pig.velX = -Bouncer.BOUNCE_SPEED;
         for (int i = 0; i < 3; i++) {
            pig.update(0);
         }
         assertTrue("off the left wall", pig.velX > 0);
         // Over the platform of row 9, falling
         pig.setPosition(6 * 11, 40);
         pig.velX = 0;
         int lowest = 0;
         for (int i = 0; i < 40; i++) {
            pig.update(0);
            lowest = Math.max(lowest, pig.posY + pig.animator.height);
         }
         // The bottom edge may reach at most 9 * 11 + 1 = 100, the top of row 9 plus one pixel.
         assertTrue("lands on the block, not through it", lowest <= 9 * 11 + 1);
         pig.setPosition(0, 100);
         int top = 176;
         for (int i = 0; i < 40; i++) {
            pig.update(0);
            // lowest still holds the earlier drop's value of at most 100. The test against 160
            // therefore only starts recording the top once this drop has reached the floor.
            lowest = Math.max(lowest, pig.posY + pig.animator.height);
            top = lowest > 160 ? Math.min(top, pig.posY) : top;
         }
         // Floor contact is the board height minus one 11-pixel row plus one, so the bottom edge
         // must be at most 166.
         assertTrue("stops at the floor", lowest > 160 && lowest <= 176 - 11 + 1);
         // After the bounce the pet reaches y = 100 again, so the rebound loses no height.
         assertEquals("and rises back to the height it fell from", 100, top);
         assertEquals(-1, pig.moveToIndex(3));
         assertEquals(16, pig.moveToIndex(2));
      });
   }

   @Test
   public void harpoonHitsShrinkPetsAwayFromTheHitAndSetKoalasSpinningFirst() throws Exception {
      GameSession level = Game.playLevel(23);
      Bouncer koala = Game.pet(0);
      assertEquals(3, koala.mode);
      Constants player = level.player;
      int[] indices = new int[3];
      int[] spins = new int[3];
      Game.frozen(() -> {
         for (int shot = 0; shot < 3; shot++) {
            // The harpoon rises left of the koala's centre, then right of it, then left
            int side = shot == 1 ? -4 : 4;
            // The koala is centred over the player's middle and then shifted by side. A shift of
            // +4 leaves the harpoon left of the koala's centre.
            koala.setPosition(player.posX + player.hitWidth / 2 - koala.drawW / 2 + side, 20);
            koala.velX = 0;
            player.tryHook();
            // The harpoon is stepped in 20-unit ticks until it lets go, with at most 30 steps.
            for (int i = 0; i < 30 && player.hooked; i++) {
               player.update(20);
            }
            indices[shot] = koala.curIndex;
            spins[shot] = koala.animator.speed;
         }
      });
      assertArrayEquals(new int[]{1, 0, 1}, indices);
      assertEquals(256, spins[0]);
      assertEquals(256, spins[2]);
      // The last shot hit left of the centre, so the push sends the koala right.
      assertTrue("pushed away from the hit", koala.velX > 0);
      assertEquals(0, koala.behavior.rowFor(2));
      assertEquals(1, koala.behavior.rowFor(3));
      assertEquals(2, koala.behavior.rowFor(8));
   }

   @Test
   public void firstBossIsHurtOnlyWhileFacingAndFreesAPigAfterThreeHurts() throws Exception {
      GameSession level = Game.playLevel(20);
      Bouncer boss = Game.pet(0);
      assertEquals(4, boss.mode);
      // The hurt loop below drives the boss through painting, so only the reset needs the updates
      // stopped.
      Game.frozen(() -> level.resetLevel());
      for (int hurt = 0; hurt < 3; hurt++) {
         // The spin step shown sets where the boss faces; painting shows it
         NorlevanPets.state = 3;
         // Phase 128 shows the boss turned away and phase 0 shows it facing. Each sleep gives a
         // paint time to apply the phase.
         boss.animator.setPhase(128);
         Thread.sleep(60);
         assertFalse("turned away", boss.behavior.isFinished());
         boss.animator.setPhase(0);
         Thread.sleep(60);
         assertTrue("facing", boss.behavior.isFinished());
         for (int i = 0; i < 12; i++) {
            boss.behavior.onTick(0);
         }
         // The next paint ends the hurt
         Thread.sleep(60);
         // The first two hurts leave the boss in slot 0. The third replaces it with another pet.
         assertSame(hurt < 2 ? boss : Game.pet(0), Game.pet(0));
      }
      // The state is set back to 1 after the forced state 3 used for the hurts.
      NorlevanPets.state = 1;
      assertEquals(1, level.entityPool.activeCount);
      assertEquals(0, Game.pet(0).mode);
      assertEquals(300, NorlevanPets.instance.baseScore);
   }

   @Test
   public void secondBossCracksOnCeilingHitsThenAChickTakesItsPlace() throws Exception {
      GameSession level = Game.playLevel(41);
      Bouncer boss = Game.pet(0);
      assertEquals(5, boss.mode);
      Game.frozen(() -> {
         level.resetLevel();
         for (int hit = 0; hit < 5; hit++) {
            // Five ceiling hits only crack the boss. The sixth, after the loop, swaps in the
            // chick.
            boss.behavior.onCeilingHit();
            assertSame(boss, Game.pet(0));
         }
         boss.behavior.onCeilingHit();
      });
      assertEquals(1, level.entityPool.activeCount);
      assertEquals(1, Game.pet(0).mode);
   }

   @Test
   public void timeBonusFollowsHowFastTheLevelWasCleared() throws Exception {
      Game.playLevel(1);
      // The level is started a second time so that the timers begin from a fresh start.
      GameSession level = Game.playLevel(1);
      assertEquals("5 s and 5 s for each of the two pigs", 15, GameSession.fastSeconds);
      int[] bonus = new int[4];
      Game.frozen(() -> {
         for (int band = 0; band < 4; band++) {
            // Only one band's threshold is set to 1000 in each round, so the clear time falls
            // inside that band. Round 3 leaves all three at zero and earns no bonus.
            GameSession.fastSeconds = band == 0 ? 1000 : 0;
            GameSession.okSeconds = band == 1 ? 1000 : 0;
            GameSession.slowSeconds = band == 2 ? 1000 : 0;
            level.entityPool.releaseAll();
            level.rewardByTime();
            bonus[band] = NorlevanPets.instance.bonus;
            // The wait raised by the reward is cleared before the next round resets the level.
            NorlevanPets.waiting = false;
            level.resetLevel();
         }
      });
      assertArrayEquals(new int[]{1000, 500, 200, 0}, bonus);
   }

   @Test
   public void levelCodeNeedsHashThreeOneAndALevelInRange() throws Exception {
      Game.toMenu();
      // The codes are the MIDP keypad codes for '#', '4' and '1'. A code that does not start with
      // #31 keeps no digits.
      Game.press(35, 52, 49);
      assertEquals(-1, NorlevanPets.codeDigits[0]);
      // The keys #, 3, 1, 4, 4 and # are a #31 code followed by a level in range. The code is
      // accepted, which leaves code entry and clears the digits.
      Game.press(35, 51, 49, 52, 52, 35);
      Thread.sleep(200);
      assertEquals(1, GameView.currentState);
      assertFalse(NorlevanPets.codeEntry);
      assertEquals(-1, NorlevanPets.codeDigits[2]);
   }

   @Test
   public void highScoresKeepTheirOrderAndNamesCycleByMultiTap() throws Exception {
      Game.toMenu();
      NorlevanPets.scoreValues = new String[]{"20000", "15000", "10000", "5000", "2500", "1000"};
      Method record = GameView.class.getDeclaredMethod("recordScore", long.class);
      record.setAccessible(true);
      // 500 is below all six scores, so no name entry starts.
      record.invoke(null, 500L);
      assertFalse(NorlevanPets.timerRunning);
      record.invoke(null, 12000L);
      // 12000 is placed at index 2 and the lowest score, 1000, drops off.
      assertArrayEquals(new String[]{"20000", "15000", "12000", "10000", "5000", "2500"}, NorlevanPets.scoreValues);
      assertEquals(2, NorlevanPets.nameEntry);
      Game.waitFor("the name entry", 3000, () -> GameView.currentState == 1 && DialogScreen.screenState == 6);
      // Four taps on 9 cycle W, X, Y, Z in the first slot.
      Game.press(57, 57, 57, 57);
      assertEquals("Z  ", GameView.menuScreen.nameText);
      // A fifth tap on 9 wraps back to W, and key 2 then moves to the next slot with A.
      Game.press(57, 50);
      assertEquals("WA ", GameView.menuScreen.nameText);
      // The countdown moves the cursor on; the last slot gets a space, then confirm stores it
      Thread.sleep(300);
      // Key 0 puts a space in the third slot, and the FIRE press then stores the name.
      Game.press(48);
      Thread.sleep(300);
      Game.press(-5);
      assertEquals("WA ", NorlevanPets.names[2]);
      // The next entry starts in the first slot again
      record.invoke(null, 13000L);
      Game.waitFor("the next name entry", 3000, () -> GameView.currentState == 1 && NorlevanPets.timerRunning);
      Game.press(57);
      assertEquals("W  ", GameView.menuScreen.nameText);
   }

   @Test
   public void progressRoundTripsThroughTheRecordStore() throws Exception {
      Game.toMenu();
      Game.frozen(() -> {
         NorlevanPets.names[3] = "XYZ";
         NorlevanPets.scoreValues[3] = "4242";
         NorlevanPets.savedPetIndex = 17;
         NorlevanPets.savedScore = 98765L;
         NorlevanPets.savedLives = 4;
         NorlevanPets.saveProgress();
         NorlevanPets.names[3] = "";
         NorlevanPets.scoreValues[3] = "";
         NorlevanPets.savedPetIndex = -1;
         NorlevanPets.savedScore = -1L;
         NorlevanPets.savedLives = -1;
         NorlevanPets.hasSave = false;
         // The values were wiped after saving, so each one checked below must have come back from
         // the record store.
         NorlevanPets.loadProgress();
      });
      assertTrue(NorlevanPets.hasSave);
      assertEquals("XYZ", NorlevanPets.names[3]);
      assertEquals("4242", NorlevanPets.scoreValues[3]);
      assertEquals(17, NorlevanPets.savedPetIndex);
      assertEquals(98765L, NorlevanPets.savedScore);
      assertEquals(4, NorlevanPets.savedLives);
      assertEquals(1, DialogScreen.layoutIndex);
   }
}
