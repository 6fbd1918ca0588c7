/*
 * Loads a level in steps and then runs and draws it. startLevel resets loadStep, and update then
 * calls runLoadStep once per call until step 6. From there it advances tick and, during timed
 * play, the board, the pooled actors and the player. render draws those layers and then steps
 * through the title, ready prompt and go image using the tick deadlines. It also draws the win,
 * lose or game-over image that rewardByTime or pauseLevel set up. The static seconds thresholds
 * are set during loading and read when the reward is given. unloadLevel drops everything that
 * loading built.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSession {
   /**
    * These are static. Each level's loading starts fastSeconds at 5 and each spawn in runLoadStep
    * adds to it; the other two are set 10 and 20 above it. For example, 5 plus a type 0 and a
    * type 4 spawn gives 25, 35 and 45.
    */
   public static int fastSeconds = 5;
   public static int okSeconds = 0;
   public static int slowSeconds = 0;
   public TileMap tileMap = null;
   public SpriteListener entityPool = null;
   public Constants player = null;
   public SpriteCache spriteCache = null;
   public int frameCount = 0;
   public String message;
   public int popupStep = 0;
   public int popupX;
   public int popupY;
   public int popupValue;
   private boolean loaded = false;
   public int loadStep = 0;
   private int levelIndex;
   public static int levelNumber = 1;
   public Image background;
   public int tick = 0;
   private int capacity = 0;
   private int spawnCount = 0;
   private int spawnIndex = 0;
   private int spawnType = 0;
   public boolean ended = false;
   private boolean exitRequested = false;
   private boolean introPending = true;
   public boolean timed = false;
   private boolean showingPrompt = false;
   public boolean paused = false;
   private boolean dirtyText = false;
   private int introEnd = 0;
   private int bounceEnd = 0;
   private int holdUntil = 0;
   private int pauseUntil = 0;
   private int escapeUntil = 0;
   private long startTime;
   public boolean finalLevel;
   public int timeLimit;
   private Image imgWin;
   private Image imgLose;
   private Image imgGameOver;
   private Image imgGo;
   private Image imgReady;
   private String messageHit;
   private String messageDone;
   private String levelTitle;

   /**
    * Restarts the level without reloading it. Every actor goes inactive, then each slot is
    * acquired in turn, so all actors become active again with animation phase 0. The flags and
    * deadlines are reset, and introEnd is set to 16, so the title stays up until tick 16.
    */
   public final void resetLevel() {
      System.gc();
      this.entityPool.releaseAll();

      for(int i = 0; i < this.entityPool.capacity; ++i) {
         Bouncer bouncer = (Bouncer)this.entityPool.acquire();
         bouncer.animator.setPhase(0);
         bouncer.restart();
      }

      this.player.reset();
      this.tileMap.reset();
      this.tick = 0;
      this.ended = false;
      this.exitRequested = false;
      this.introPending = true;
      this.timed = false;
      this.paused = false;
      this.dirtyText = false;
      this.holdUntil = 0;
      this.introEnd = 0;
      this.bounceEnd = 0;
      this.pauseUntil = 0;
      this.escapeUntil = 0;
      // The background image holds a copy of the board, so it is redrawn after the board is reset.
      if (this.background != null) {
         this.tileMap.layer.draw(this.background.getGraphics(), 0, 0);
      }

      this.finalLevel = false;
      String title;
      // Levels 20 and 41 show the texts[4] title and are final levels. Below 20 the number shown
      // is levelNumber + 1, above it levelNumber itself. For example, level 3 shows texts[5] then
      // 4, and level 25 shows 25.
      if (levelNumber != 20 && levelNumber != 41) {
         if (levelNumber < 20) {
            title = IntroScreen.texts[5] + " " + (levelNumber + 1);
         } else {
            title = IntroScreen.texts[5] + " " + levelNumber;
         }
      } else {
         title = IntroScreen.texts[4];
         this.finalLevel = true;
      }

      this.introEnd = 16;
      this.levelTitle = title;
      this.message = this.levelTitle;
      this.dirtyText = true;
      this.popupStep = -1;
   }

   /**
    * Setting loadStep to 0 makes isLoaded false, so the following update calls perform the load
    * steps. If an image fails to load, its field keeps its earlier value. Score and bonus are
    * cleared here but not in resetLevel.
    */
   public final void startLevel(int levelIndex) {
      this.loaded = false;

      try {
         this.imgWin = GameData.loadImage(64);
         this.imgGameOver = GameData.loadImage(26);
         this.imgLose = GameData.loadImage(71);
         this.imgGo = GameData.loadImage(67);
         this.imgReady = GameData.loadImage(66);
      } catch (Exception e) {
      }

      try {
         GameData.loadImage(69);
      } catch (Exception e) {
      }

      this.tick = 0;
      NorlevanPets.debugMode = false;
      this.loadStep = 0;
      this.levelIndex = levelIndex;
      levelNumber = levelIndex;
      this.finalLevel = false;
      String title;
      if (levelNumber != 20 && levelNumber != 41) {
         if (levelNumber < 20) {
            title = IntroScreen.texts[5] + " " + (levelNumber + 1);
         } else {
            title = IntroScreen.texts[5] + " " + levelNumber;
         }
      } else {
         title = IntroScreen.texts[4];
         this.finalLevel = true;
      }

      Image.createImage(10 * GameData.getCharWidth(), GameData.getTextY() + 2);
      this.resetPopup();
      this.introEnd = 16;
      this.levelTitle = title;
      NorlevanPets.instance.baseScore = 0;
      NorlevanPets.instance.bonus = 0;
   }

   // Loads the level one step per call; loading is done once loadStep reaches 6.
   private void runLoadStep() {
      // No step runs while GameView.sceneActive is set, so loading waits for it to clear.
      if (!GameView.sceneActive) {
         ++this.frameCount;
         // Steps run in loadStep order from 0 up, whatever the order of the cases below. Step 4
         // must create the pool before step 5 adds actors to it.
         switch(this.loadStep) {
         case 0:
            try {
               Thread.sleep(1000L);
            } catch (Exception e) {
            }

            this.loadStep = 1;
            break;
         case 1:
            NorlevanPets.busy = false;
            NorlevanPets.waiting = false;
            this.spriteCache = new SpriteCache();
            GameData.loadLevel(this.levelIndex + 1);
            this.spawnIndex = 0;
            // fastSeconds goes back to 5 here, so the spawns in step 5 build each level's
            // thresholds afresh.
            fastSeconds = 5;
            this.background = null;

            try {
               // Level numbers from 21 up use the second background image.
               if (levelNumber < 21) {
                  this.background = GameData.loadImage(18);
               } else {
                  this.background = GameData.loadImage(19);
               }

               // Copy into a mutable image so the board can be drawn onto it.
               Image copy = Image.createImage(this.background.getWidth(), this.background.getHeight());
               copy.getGraphics().drawImage(this.background, 0, 0, 0);
               this.background = copy;
               GameData.lifeIcon = GameData.loadImage(62);
            } catch (Exception e) {
            }

            this.loadStep = 2;
            break;
         case 2:
            this.tileMap = new TileMap();
            this.tileMap.setBoard(GameData.buildBoard(this.levelIndex + 11));
            this.loadStep = 3;
            break;
         case 3:
            // build may take several calls. loadStep stays at 3 until it returns true, and then
            // the board is drawn into the background.
            if (this.tileMap.build()) {
               if (this.background != null) {
                  this.tileMap.layer.draw(this.background.getGraphics(), 0, 0);
               }

               this.loadStep = 4;
            }
            break;
         case 5:
            // One actor is spawned per call, and once every region has been used the load moves to
            // step 6.
            if (this.spawnIndex < this.spawnCount) {
               int index = this.spawnIndex;
               // Region rows hold x, y, type, then the direction before the start size.
               int x = GameData.levelRegions[index][0];
               int y = GameData.levelRegions[index][1];
               int type = GameData.levelRegions[index][2];
               int size = GameData.levelRegions[index][4];
               int dir = GameData.levelRegions[index][3];
               this.spawnType = type;
               Bouncer bouncer = new Bouncer();
               this.entityPool.add(bouncer);
               // Every earlier spawn is already active, so acquire activates the bouncer that was
               // just added.
               this.entityPool.acquire();
               if (this.spawnType == 0) {
                  fastSeconds += 5;
               }

               if (this.spawnType == 1) {
                  fastSeconds += 6;
               }

               if (this.spawnType == 2) {
                  fastSeconds += 7;
               }

               if (this.spawnType == 3) {
                  fastSeconds += 8;
               }

               if (this.spawnType == 4) {
                  fastSeconds += 15;
               }

               if (this.spawnType == 5) {
                  fastSeconds += 20;
               }

               if (this.spawnType == 6) {
                  fastSeconds += 35;
               }

               if (this.spawnType == 7) {
                  fastSeconds += 40;
               }

               // okSeconds and slowSeconds are recomputed after each spawn, so at the end of
               // loading they sit 10 and 20 above the final fastSeconds.
               okSeconds = fastSeconds + 10;
               slowSeconds = okSeconds + 10;
               bouncer.setup(this.spawnType, x, y, size, dir, true);
               ++this.spawnIndex;
               break;
            }

            this.loadStep = 6;
            break;
         case 4:
            int leftPercent = GameData.levelLeftPercent;
            int rightPercent = GameData.levelRightPercent;
            int startPercent = GameData.levelStartPercent;
            this.spawnCount = GameData.levelRegions.length;
            this.capacity = GameData.levelRegions.length;
            // Final levels get one pool slot more than the region count.
            if (this.finalLevel) {
               this.entityPool = new SpriteListener(this.capacity + 1);
            } else {
               this.entityPool = new SpriteListener(this.capacity);
            }

            this.player = new Constants(leftPercent, rightPercent, startPercent);
            this.player.load();
            this.loadStep = 5;
            break;
         case 6:
            System.gc();
         }
      }

   }

   public final boolean isLoaded() {
      return this.loadStep >= 6;
   }

   /**
    * After this call the sprite cache, player, pool and tile map are all null, so render and
    * update must not run until a level is loaded again.
    */
   public final void unloadLevel() {
      this.spriteCache.clear();
      this.spriteCache = null;
      this.player.unload();
      this.player = null;
      this.entityPool.dispose();
      this.entityPool = null;
      this.tileMap.release();
      this.tileMap = null;
      this.background = null;
      System.gc();
   }

   /**
    * Draw order is background, board, actors, player, then overlays, so later items appear on top.
    */
   public final void render(Graphics graphics) {
      try {
         // During the first two ticks the title is queued again and the redraw flags are set on
         // every frame.
         if (this.tick < 2) {
            if (this.background != null) {
               graphics.drawImage(this.background, NorlevanPets.mode, NorlevanPets.speed, Graphics.TOP | Graphics.LEFT);
            }

            this.message = this.levelTitle;
            this.dirtyText = true;
            NorlevanPets.redraw = true;
            NorlevanPets.debugMode = true;
         }
      } catch (Exception e) {
      }

      if (this.background != null) {
         graphics.drawImage(this.background, NorlevanPets.mode, NorlevanPets.speed, Graphics.TOP | Graphics.LEFT);
      } else {
         // Without a background, the 176 by 176 play area is filled with white.
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 176, 176);
      }

      this.tileMap.paint(graphics);
      this.entityPool.renderAll(graphics);
      this.player.render(graphics);
      // The go image slides in over the last 10 ticks before bounceEnd, moving 2 px per remaining
      // tick. With bounceEnd at 40 it is drawn from tick 30 to 39, starting 20 px down and ending
      // 2 px down.
      if (this.timed && this.tick < this.bounceEnd && this.tick >= this.bounceEnd - 12 + 2) {
         graphics.drawImage(this.imgGo, 88 + NorlevanPets.mode, 88 + NorlevanPets.speed - this.imgGo.getHeight() + (this.bounceEnd - this.tick) * 2, 3);
      }

      if (this.tick == this.bounceEnd) {
         NorlevanPets.requestRedraw();
      }

      if (this.dirtyText) {
         DialogScreen.active = false;
         // Text stays up until tick reaches every deadline. Because showingPrompt is tested before
         // introPending, the intro and the prompt end on separate passes. Ending the intro at tick
         // 16 sets holdUntil to 28, and at tick 28 the prompt starts timed play with bounceEnd 40.
         if (this.tick >= this.introEnd && this.tick >= this.holdUntil && this.tick >= this.escapeUntil && this.tick >= this.pauseUntil) {
            this.dirtyText = false;
            if (this.showingPrompt) {
               NorlevanPets.requestRedraw();
               this.showingPrompt = false;
               this.timed = true;
               // startTime marks the start of the timed run that rewardByTime measures.
               this.bounceEnd = this.tick + 12;
               this.startTime = System.currentTimeMillis();
               if (DebugLog.autoComplete) {
                  NorlevanPets.instance.level.entityPool.releaseAll();
                  NorlevanPets.instance.level.rewardByTime();
                  DebugLog.autoComplete = false;
               }
            }

            if (this.introPending) {
               this.holdUntil = this.tick + 12;
               this.introPending = false;
               this.showingPrompt = true;
               this.dirtyText = true;
            }

            // ended is set only after the done or hit text runs out, and isLevelComplete waits for
            // that.
            if (this.exitRequested && !this.ended) {
               this.ended = true;
            }
         } else {
            // Messages are compared by reference, so only the exact messageDone or messageHit
            // objects match.
            if (!this.showingPrompt && this.message != this.messageDone && this.message != this.messageHit) {
               // Centers the text: 176 minus the width, halved. A 60 px message starts at x 58.
               GameData.drawText(graphics, false, this.message, 176 - GameData.textWidth(this.message) >> 1, 88 - GameData.getTextY() / 2, false);
            } else if (this.showingPrompt) {
               // The ready image slides down 3 px per tick for six ticks after introEnd, then
               // rests 18 px down, where the last slide step ends.
               if (this.tick - this.introEnd < 6) {
                  graphics.drawImage(this.imgReady, 88 + NorlevanPets.mode, 88 + NorlevanPets.speed - this.imgReady.getHeight() + (this.tick - this.introEnd) * 3, 3);
               } else {
                  graphics.drawImage(this.imgReady, 88 + NorlevanPets.mode, 88 + NorlevanPets.speed - this.imgReady.getHeight() + 18, 3);
               }
            }

            // The win image is shown only while the pool is empty and NorlevanPets.busy is clear.
            if (this.message == this.messageDone && this.entityPool.activeCount == 0 && !NorlevanPets.busy) {
               if (this.tick - this.escapeUntil < 6) {
                  graphics.drawImage(this.imgWin, 88 + NorlevanPets.mode, 88 + NorlevanPets.speed - this.imgWin.getHeight() + (this.escapeUntil - this.tick) * 2, 17);
               } else {
                  graphics.drawImage(this.imgWin, 88 + NorlevanPets.mode, 88 + NorlevanPets.speed - 12, 17);
               }
            } else if (this.message == this.messageHit && NorlevanPets.lives <= 0) {
               NorlevanPets.nextLifeScore = 99999999;
               NorlevanPets.lives = -1;
               // pauseUntil is set 24 ticks ahead, so the image starts 48 px up and moves down 2
               // px per tick. In the last six ticks it rests at -12.
               if (this.tick - this.pauseUntil < -6) {
                  graphics.drawImage(this.imgGameOver, 88 + NorlevanPets.mode, 88 + NorlevanPets.speed + (this.tick - this.pauseUntil) * 2, 17);
               } else {
                  graphics.drawImage(this.imgGameOver, 88 + NorlevanPets.mode, 88 + NorlevanPets.speed - 12, 17);
               }
            } else if (this.message == this.messageHit && NorlevanPets.lives > 0) {
               if (this.tick - this.pauseUntil < -6) {
                  graphics.drawImage(this.imgLose, 88 + NorlevanPets.mode, 88 + NorlevanPets.speed + (this.tick - this.pauseUntil) * 2, 17);
               } else {
                  graphics.drawImage(this.imgLose, 88 + NorlevanPets.mode, 88 + NorlevanPets.speed - 12, 17);
               }
            }
         }
      }

      // This branch depends on NorlevanPets.paused, not this.paused. The clip limits the dialog
      // repaint to the 176 by 176 area, offset by mode and speed.
      if (NorlevanPets.paused) {
         graphics.setClip(NorlevanPets.mode, NorlevanPets.speed, 176, 176);
         graphics.drawImage(this.background, NorlevanPets.mode, NorlevanPets.speed, Graphics.TOP | Graphics.LEFT);
         DialogScreen.paintSubState(graphics);
         NorlevanPets.muted = false;
      } else {
         this.drawPopup(graphics);
      }

   }

   public final void update(int delta) {
      if (this.isLoaded()) {
         // At tick 2 the level music replaces whatever track was playing.
         if (this.tick == 2) {
            NorlevanPets.stopMusic();
            NorlevanPets.playTrackLoop((byte)3, false);
         }

         ++this.tick;
         if (this.tick % 56 == 0) {
            System.out.println("AAAAAAAAAAAAAAAAAAAAAAAAAAAAA" + this.tick++);

            try {
               System.gc();
            } catch (Exception e) {
            }
         }

         if (this.tick > 600) {
            // Bouncer.spin is static, so after 600 ticks the change applies to every bouncer.
            Bouncer.spin = Bouncer.MAX_FALL;
         }

         // Board, actors and player advance only in timed play, starting 4 ticks before bounceEnd.
         if (this.timed && this.tick >= this.bounceEnd - 4) {
            NorlevanPets.muted = false;
            this.tileMap.update(delta);
            this.entityPool.updateAll(delta);
            this.player.update(delta);
         }
      } else {
         this.runLoadStep();
      }
   }

   /**
    * Calls made while already paused do nothing. The hit text is held for 24 ticks through
    * pauseUntil.
    */
   public final void pauseLevel() {
      if (!this.paused) {
         NorlevanPets.muted = true;
         NorlevanPets.requestRedraw();
         // Setting exitRequested makes a later rewardByTime do nothing. ended is set once the hit
         // text finishes.
         this.exitRequested = true;
         this.paused = true;
         this.message = this.messageHit;
         this.pauseUntil = this.tick + 24;
         this.dirtyText = true;
         NorlevanPets.stopMusic();
         NorlevanPets.playTrackLoop((byte)1, false);
      }
   }

   public final boolean isLevelComplete() {
      // True only once ended is set, loading is done and no actor is active.
      if (!this.ended || !this.isLoaded() || this.entityPool.activeCount != 0) {
         return false;
      } else {
         return true;
      }
   }

   // Ends the level and grants a bonus depending on how fast it was cleared.
   public final void rewardByTime() {
      // Does nothing after a pause or an earlier exit, or while any actor is active. With
      // thresholds of 25, 35 and 45 seconds, a 30 second clear earns 500 and a 50 second clear
      // earns 0.
      if (!this.exitRequested && this.entityPool.activeCount == 0 && !this.paused) {
         long elapsed = System.currentTimeMillis() - this.startTime;
         NorlevanPets.requestRedraw();
         NorlevanPets.instance.level.player.dive();
         this.exitRequested = true;
         // The done text then holds for 16 ticks.
         this.escapeUntil = this.tick + 16;
         this.message = this.messageDone;
         this.dirtyText = true;
         NorlevanPets.stopMusic();
         NorlevanPets.playTrackLoop((byte)4, false);
         if (elapsed < fastSeconds * 1000) {
            NorlevanPets.instance.bonus = 1000;
         } else if (elapsed < okSeconds * 1000) {
            NorlevanPets.instance.bonus = 500;
         } else if (elapsed < slowSeconds * 1000) {
            NorlevanPets.instance.bonus = 200;
         } else {
            NorlevanPets.instance.bonus = 0;
         }

      }
   }

   private void resetPopup() {
      this.popupStep = -1;
   }

   /**
    * The value rises 4 px per frame from popupY, so step 5 is 20 px above it. It is drawn at steps
    * 0 to 10, which is eleven frames, and then popupStep returns to -1.
    */
   private void drawPopup(Graphics graphics) {
      if (this.popupStep >= 0 && !NorlevanPets.paused) {
         int x = this.popupX;
         int y = this.popupY - (this.popupStep << 2);
         GameData.drawText(graphics, false, "" + this.popupValue, x + 2, y + 2, false);
         ++this.popupStep;
         if (this.popupStep > 10) {
            this.popupStep = -1;
         }
      }

   }

   public final void showPopup(int x, int y, int value) {
      // x is clamped so that three characters plus 2 px fit inside the 176 px width. With 8 px
      // characters, maxX is 150.
      int maxX = 176 - (3 * GameData.getCharWidth() + 2);
      if (x < 0) {
         x = 0;
      }

      if (x > maxX) {
         x = maxX;
      }

      this.popupX = x;
      this.popupY = y;
      this.popupStep = 0;
      this.popupValue = value;
   }
}
