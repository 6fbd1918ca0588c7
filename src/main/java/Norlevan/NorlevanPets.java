/*
 * Runs the game as a MIDlet and keeps its shared state in statics: score, lives, save fields, the
 * music player and loaded text tables. startApp does one-time setup, loading saved progress and
 * the board and font images. Each run call then performs one update, which either steps the pause
 * sub-state through DialogScreen or advances GameView by the milliseconds since the last tick. Key
 * presses reach the world view first and, once a loaded GameSession is neither busy nor waiting,
 * steer its player. Progress lives in record 1 of one record store, written by saveProgress and
 * read back field by field in the same order by loadProgress, while music uses a single shared
 * MIDI Player that playerUpdate restarts at end of media when looping is set.
 */
package Norlevan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class NorlevanPets extends MIDlet implements Runnable, PlayerListener {
   public static int language = 0;
   public static int rightCharWidth = 0;
   public static int phase = 0;
   public static int nextLifeScore = 3000;
   public static int mode = 0;
   public static int speed = 0;
   public static int nameEntry = 0;
   /**
    * update does nothing while state is 3, and in that state keyReleased only watches for the
    * resume keys; resumeGame puts it back to 1.
    */
   public static int state = 1;
   public static boolean busy = true;
   public static boolean waiting = true;
   public static boolean muted = false;
   public static boolean soundEnabled = false;
   public static boolean hasSave = false;
   public static boolean timerRunning = false;
   public static boolean looping = false;
   public static boolean debugMode = false;
   public static boolean paused = false;
   public static boolean redraw = false;
   public static boolean running = true;
   public static boolean transitioning = false;
   public static boolean ready = false;
   public static long totalScore = 0L;
   public long lastTickTime;
   /**
    * Six names paired by index with scoreValues; these defaults remain until loadProgress reads a
    * saved record, and both arrays are saved and read pairwise.
    */
   public static String[] names = new String[]{"BEN", "NIC", "PHI", "CLE", "JER", "SYL"};
   public static String[] scoreValues = new String[]{"20000", "15000", "10000", "5000", "2500", "1000"};
   public static int countdown = -1;
   public static byte currentTrack = -1;
   public static int currentLevel;
   public static int lives;
   public static Random random = new Random();
   public int petIndex = -1;
   public int baseScore = 0;
   public int bonus = 0;
   public int score = 0;
   public static String storeName = "Norlevan'pets";
   /**
    * Five code slots where -1 marks an empty slot; clearCode restores all five.
    */
   public static int[] codeDigits = new int[]{-1, -1, -1, -1, -1};
   public static boolean codeEntry = false;
   public static int codeLevel = 1;
   public static NorlevanPets instance;
   public static DebugLog screen;
   public GameView world = null;
   public GameSession level = null;
   /**
    * The saved fields mirror the last game start and are what saveProgress writes; -1 means
    * nothing has been loaded or started yet.
    */
   public static int savedPetIndex = -1;
   public static long savedScore = -1L;
   public static int savedLives = -1;
   public static int maxPets = 7;
   public static String version;
   public static Player player;
   public boolean started = false;

   public NorlevanPets() {
      // The MIDlet-Version attribute later becomes the first about line in loadText.
      version = this.getAppProperty("MIDlet-Version");
      // The returned value is discarded.
      this.getAppProperty("IP4U-GMG");
   }

   public void startApp() {
      // MIDP may call startApp again after pauseApp, so the started flag limits this setup to the
      // first call.
      if (!this.started) {
         screen = new DebugLog(this);
         this.world = new GameView();
         instance = this;
         // Restores language, the six name and score pairs and the saved fields from the record
         // store.
         loadProgress();
         rightCharWidth = 7;
         phase = 9;
         mode = 0;
         speed = 16;
         this.lastTickTime = System.currentTimeMillis();
         // A failure here skips the remaining loads in this block, leaving those images, and
         // possibly tileSize, unset.
         try {
            GameData.boardImage = GameData.loadImage(13);
            // The board width is divided into 13 tiles, so a 208 pixel wide image gives a tileSize
            // of 16.
            DialogScreen.tileSize = GameData.boardImage.getWidth() / 13;
            GameData.extraImage = GameData.loadImage(61);
            GameData.fontImage = GameData.loadImage(65);
            GameData.fontAltImage = GameData.loadImage(72);
         } catch (Exception e) {
         }

         lives = 2;
         // baseScore and score are both 0 here, so totalScore starts at 0.
         this.updateScore();
         redraw = true;
         this.started = true;
         DebugLog.flush();
      }

   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
   }

   /**
    * Setting transitioning makes the next update only request a redraw instead of ticking the
    * world. The current track is restarted unless none is recorded, GameView.currentState is 2 or
    * DebugLog.loaded is set.
    */
   public static void resumeGame() {
      transitioning = true;
      state = 1;
      GameView.scoreStage = 0;
      if (currentTrack != -1 && GameView.currentState != 2) {
         System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
         if (!DebugLog.loaded) {
            playTrackLoop(currentTrack, false);
         }
      }

   }

   /**
    * The new session replaces any previous one, and currentLevel changes only after startLevel
    * returns.
    */
   public final void loadLevel(int levelIndex) {
      this.level = new GameSession();
      this.level.startLevel(levelIndex);
      currentLevel = levelIndex;
   }

   public final void update() {
      if (state != 3) {
         // The first update after resumeGame is spent here without ticking the world, and
         // lastTickTime is not refreshed, so the next tick's elapsed time also covers the time
         // before the resume.
         if (transitioning) {
            transitioning = false;
            if (!paused) {
               redraw = true;
               return;
            }

            return;
         }

         if (paused) {
            DialogScreen.updateSubState();
         } else {
            // The countdown advances once per update and fires DialogScreen.advanceNameCursor on the
            // 11th tick. It is then disarmed by setting it back to -1.
            if (timerRunning && countdown >= 0) {
               ++countdown;
               if (countdown > 10) {
                  DialogScreen.advanceNameCursor();
                  countdown = -1;
               }
            }

            // The elapsed time is measured from the previous tick, or from startApp for the first.
            long now = System.currentTimeMillis();
            int elapsed = (int)(now - this.lastTickTime);
            world.tick(elapsed);
            this.lastTickTime = now;
         }
      }

   }

   public static void setLives(int newLives) {
      lives = newLives;
      redraw = true;
   }

   /**
    * totalScore is baseScore plus score, with bonus not included: a baseScore of 500 and a score
    * of 1200 give 1700.
    */
   public final void updateScore() {
      totalScore = this.baseScore + this.score;
      redraw = true;
   }

   /**
    * A new game starts from score 0 and 2 lives and is saved at once, so continueGame can later
    * resume with this pet and these values.
    */
   public final void startGame(int pet) {
      this.score = 0;
      savedScore = 0L;
      this.updateScore();
      lives = 2;
      savedLives = 2;
      this.petIndex = pet;
      savedPetIndex = pet;
      saveProgress();
      redraw = true;
   }

   /**
    * Restores the values last written by startGame or read by loadProgress; the long savedScore is
    * cast to int for score.
    */
   public final void continueGame() {
      this.score = (int)savedScore;
      this.updateScore();
      lives = savedLives;
      this.petIndex = savedPetIndex;
      redraw = true;
   }

   /**
    * While state is 1 the world view receives every key first; the session controls below react
    * only once a session is loaded and neither busy nor waiting is set.
    */
   public final void keyPressed(int keyCode) {
      DebugLog.trace = DebugLog.trace + "1";
      if (state == 1) {
         if (this.world != null) {
            DebugLog.trace = DebugLog.trace + "2";
            this.world.keyPressed(keyCode);
         }

         if (this.level == null || !this.level.isLoaded() || busy || waiting) {
            return;
         }

         if (!paused) {
            switch (keyCode) {
               // This branch runs only when not paused, so the toggle always turns pause on; while
               // paused, keys go to DialogScreen.handleSubKey instead.
               case -6:
                  DialogScreen.resetListState();
                  paused = !paused;
                  return;
               // Codes 50, 53 and 56 are the Canvas digit keys 2, 5 and 8; together with the
               // listed negative codes they fire the player's hook.
               case -5:
               case -2:
               case -1:
               case 50:
               case 53:
               case 56:
                  if (this.level != null) {
                     this.level.player.tryHook();
                  }
                  break;
               // Digits 3, 6 and 9 set a rightward velocity that lasts until keyReleased zeroes
               // it.
               case -4:
               case 51:
               case 54:
               case 57:
                  if (this.level != null) {
                     this.level.player.velX = Constants.MOVE_STEP;
                     return;
                  }
                  break;
               // Digits 1, 4 and 7 do the same leftward with the negated step.
               case -3:
               case 49:
               case 52:
               case 55:
                  if (this.level != null) {
                     this.level.player.velX = -Constants.MOVE_STEP;
                     return;
                  }
                  break;
               default:
                  break;
            }
         } else {
            DialogScreen.handleSubKey(keyCode);
         }
      }

   }

   public static void clearCode() {
      codeDigits[0] = -1;
      codeDigits[1] = -1;
      codeDigits[2] = -1;
      codeDigits[3] = -1;
      codeDigits[4] = -1;
      codeEntry = false;
   }

   /**
    * In state 3, releasing digit 5 or the codes -5 and -6 resumes the game. Otherwise releasing a
    * move key stops horizontal motion, and releasing a hook key changes nothing.
    */
   public final void keyReleased(int keyCode) {
      if (state == 3) {
         if (keyCode == 53 || keyCode == -5 || keyCode == -6) {
            resumeGame();
         }

      } else if (this.level != null && this.level.isLoaded() && !busy && !waiting) {
         switch (keyCode) {
            case -4:
            case 51:
            case 54:
            case 57:
               this.level.player.velX = 0;
               break;
            case -3:
            case 49:
            case 52:
            case 55:
               this.level.player.velX = 0;
            default:
         }
      }
   }

   /**
    * Each call performs one update; once running is false it also tells the platform the MIDlet is
    * destroyed. Exceptions are swallowed so a failed update does not escape run.
    */
   public void run() {
      try {
         this.update();
         System.currentTimeMillis();
         if (!running) {
            this.notifyDestroyed();
            this.destroyApp(true);
            System.gc();
         }

      } catch (Exception e) {
      }
   }

   /**
    * Builds and prefetches a MIDI player for GameData.musicPaths[track] and sets its volume to 80
    * on the 0 to 100 scale without starting it; playTrackLoop does the starting. Media and I/O
    * failures are swallowed, and one after createPlayer leaves the new, unprefetched player
    * assigned.
    */
   public static void playTrack(byte track) {
      if (soundEnabled) {
         try {
            InputStream stream = instance.getClass().getResourceAsStream(GameData.musicPaths[track]);
            player = Manager.createPlayer(stream, "audio/midi");
            player.addPlayerListener(instance);
            player.prefetch();
            VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
            volume.setLevel(80);
         } catch (MediaException e) {
         } catch (IOException e) {
         }
      }
   }

   /**
    * A new player is built only when none exists; an existing player is started as it stands,
    * whichever track it was built for, and the track becomes current only after start succeeds.
    */
   public static void playTrackLoop(byte track, boolean loop) {
      System.out.println("id      " + track);
      if (soundEnabled) {
         try {
            if (player == null) {
               playTrack(track);
            }

            // If playTrack failed, player stays null here and player.start throws; the catch
            // drops the track.
            player.start();
            currentTrack = track;
            looping = loop;
         } catch (Exception e) {
         }
      }

   }

   public static void stopMusic() {
      if (player != null) {
         try {
            player.stop();
            // Keep the player open while the dialog screen is active
            if (!DialogScreen.active) {
               player.stop();
               player.close();
               if (player.getState() == 0) {
                  player = null;
               }
            }
         } catch (MediaException e) {
         }
      }

      // The track is forgotten even when the dialog keeps the player open, so resumeGame will not
      // restart it.
      currentTrack = -1;
      looping = false;
   }

   /**
    * Unlike stopMusic, this closes regardless of DialogScreen.active. Player state 0 is CLOSED, so
    * the reference is dropped and the next playTrackLoop builds a fresh player.
    */
   public static void closePlayer() {
      if (player != null) {
         try {
            player.stop();
            player.close();
            if (player.getState() == 0) {
               player = null;
            }
         } catch (MediaException e) {
         }
      }

   }

   /**
    * At end of media a looping track is restarted on the same player through playTrackLoop;
    * otherwise stopMusic releases it.
    */
   public void playerUpdate(Player source, String event, Object eventData) {
      if (event == "endOfMedia") {
         if (!looping) {
            stopMusic();
            return;
         }

         playTrackLoop(currentTrack, true);
      }
   }

   public static void requestRedraw() {
      redraw = true;
   }

   // Integer square root by Newton's iteration
   public static int sqrt(int value) {
      // The loop bound is the shrinking estimate itself: 10 starts at 5, drops to 3 and stays
      // there until step reaches 3, returning 3, while 0 returns 0 without any division.
      value = Math.abs(value);
      int root = (value + 1) / 2;
      int step = 0;

      for(step = 0; step < root; ++step) {
         root = (root + value / root) / 2;
      }

      return root;
   }

   /**
    * nextInt() % bound lies strictly between -bound and bound, so the absolute value falls in 0 to
    * bound-1: -7 % 5 is -2, giving 2. A bound of 0 throws ArithmeticException.
    */
   public static int randomInt(int bound) {
      return Math.abs(random.nextInt() % bound);
   }

   /**
    * Fields are read in exactly the order saveProgress writes them, and hasSave reads true
    * whenever a record exists because saveProgress always writes true first. If a read fails,
    * fields read before it keep their new values. DialogScreen.updateLayoutIndex runs in every
    * case.
    */
   public static void loadProgress() {
      String name = storeName;
      DataInputStream in = null;
      ByteArrayInputStream bytes = null;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() > 0) {
            bytes = new ByteArrayInputStream(store.getRecord(1));
            in = new DataInputStream(bytes);
            hasSave = in.readBoolean();
            language = in.readInt();
            names[0] = in.readUTF();
            scoreValues[0] = in.readUTF();
            names[1] = in.readUTF();
            scoreValues[1] = in.readUTF();
            names[2] = in.readUTF();
            scoreValues[2] = in.readUTF();
            names[3] = in.readUTF();
            scoreValues[3] = in.readUTF();
            names[4] = in.readUTF();
            scoreValues[4] = in.readUTF();
            names[5] = in.readUTF();
            scoreValues[5] = in.readUTF();
            savedPetIndex = in.readInt();
            savedLives = in.readInt();
            savedScore = in.readLong();
            in.close();
            store.getRecord(1);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         try {
            // If openRecordStore itself failed, store is null and this call throws, which the
            // inner catch absorbs.
            store.closeRecordStore();
         } catch (Exception closed) {
         }
      }

      DialogScreen.updateLayoutIndex();
   }

   /**
    * Writes language, the six name and score pairs and the saved fields as one record.
    */
   public static void saveProgress() {
      String name = storeName;
      DataOutputStream out = null;
      ByteArrayOutputStream bytes = null;

      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         bytes = new ByteArrayOutputStream();
         out = new DataOutputStream(bytes);
         out.writeBoolean(true);
         out.writeInt(language);
         out.writeUTF(names[0]);
         out.writeUTF(scoreValues[0]);
         out.writeUTF(names[1]);
         out.writeUTF(scoreValues[1]);
         out.writeUTF(names[2]);
         out.writeUTF(scoreValues[2]);
         out.writeUTF(names[3]);
         out.writeUTF(scoreValues[3]);
         out.writeUTF(names[4]);
         out.writeUTF(scoreValues[4]);
         out.writeUTF(names[5]);
         out.writeUTF(scoreValues[5]);
         out.writeInt(savedPetIndex);
         out.writeInt(savedLives);
         out.writeLong(savedScore);
         out.close();
         // Record 1 is overwritten when present; in a fresh store the first added record receives
         // ID 1, which is the one loadProgress reads.
         if (store.getNumRecords() > 0) {
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
         } else {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      DialogScreen.updateLayoutIndex();
   }

   // Reads "index:text;" entries from the text resource of the selected file set
   public final void loadText(int kind) {
       String content = "";
       String suffix = "";
       String entry = "";
       InputStream stream = null;
       int group = -1;
       int pos = 0;
       int index = 0;
       switch (kind) {
         case 0:
           suffix = "_story.txt";
           break;
         case 3:
           suffix = ".txt";
       }
       try {
         // language is the index into IntroScreen.fileNames. Only the first 2048 bytes are
         // read, in one read call, so longer resources are cut short.
         stream = this.getClass().getResourceAsStream("/" + IntroScreen.fileNames[language] + suffix);
         byte[] buffer = new byte[2048];
         stream.read(buffer);
         stream.close();
         // Bytes past the end of the resource stay zero and become characters after the last
         // entry; parsing stops once no further ';' follows.
         content = new String(buffer);
       } catch (Exception e) {}

       switch (kind) {
         case 0:
           // The story resource begins with a count before the first ';' that sizes each of the
           // three label groups, and pos skips that ';' plus the two characters after it.
           index = Integer.parseInt(content.substring(0, content.indexOf(";", 0)));
           pos = content.indexOf(";", 0) + 3;
           IntroScreen.levelLabels = new String[3][index];
           break;
         case 3:
           // The first entry of the text resource is skipped, and only the texts table is filled.
           pos = content.indexOf(";", 0) + 3;
           group = 0;
       }
       // Each entry is index:text;. In kind 0 group starts at -1 and index 0 opens the next group:
       // with a count of 2, entries 0:A, 1:B, 0:C store A and B in group 0 and C at group 1 index
       // 0.
       while(pos < content.length() && content.indexOf(";", pos) != -1){
         index = Integer.parseInt(content.substring(pos, content.indexOf(":", pos)));
         entry = content.substring(content.indexOf(":", pos) + 1, content.indexOf(";", pos));
         switch (kind) {
           case 0:
             if (index == 0) {
               ++group;
             }

             IntroScreen.levelLabels[group][index] = entry;
             break;
           case 3:
             IntroScreen.texts[index] = entry;
         }

         // As at the start, the next entry begins three characters after this entry's ';'.
         pos = content.indexOf(";", pos) + 3;
       }

       // Once the text table is loaded, entries 40, 38 and 39 are split into story, help and about
       // lines, and the first two about lines are replaced with the version and store name.
       if (kind != 0) {
         IntroScreen.storyLines = new String[countLines(IntroScreen.texts[40])];
         splitLines(IntroScreen.texts[40], IntroScreen.storyLines);
         IntroScreen.helpLines = new String[countLines(IntroScreen.texts[38])];
         splitLines(IntroScreen.texts[38], IntroScreen.helpLines);
         IntroScreen.aboutLines = new String[countLines(IntroScreen.texts[39])];
         splitLines(IntroScreen.texts[39], IntroScreen.aboutLines);
         IntroScreen.aboutLines[0] = "V" + version;
         IntroScreen.aboutLines[1] = storeName;
       }

     }

   /**
    * Kinds 0 to 2 drop the label, story or about arrays entirely; kind 3 only nulls the entries of
    * texts and keeps the array itself.
    */
   public static void clearText(int kind) {
      int i = 0;
      switch (kind) {
         case 0:
            for(i = 0; i < IntroScreen.levelLabels.length; ++i) {
               for(int j = 0; j < IntroScreen.levelLabels[i].length; ++j) {
                  IntroScreen.levelLabels[i][j] = null;
               }
            }

            IntroScreen.levelLabels = null;
            break;
         case 1:
            for(i = 0; i < IntroScreen.storyLines.length; ++i) {
               IntroScreen.storyLines[i] = null;
            }

            IntroScreen.storyLines = null;
            break;
         case 2:
            for(i = 0; i < IntroScreen.aboutLines.length; ++i) {
               IntroScreen.aboutLines[i] = null;
            }

            IntroScreen.aboutLines = null;
            break;
         case 3:
            for(i = 0; i < IntroScreen.texts.length; ++i) {
               IntroScreen.texts[i] = null;
            }
      }

   }

   /**
    * Counts newline characters plus one: "a\nb" gives 2 and an empty string gives 1.
    */
   private static int countLines(String text) {
      int lines = 1;

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == '\n') {
            ++lines;
         }
      }

      return lines;
   }

   // Each line drops the character before its line break
   public static void splitLines(String text, String[] lines) {
      int start = 0;
      int i = 0;

      // Only the first lines.length-1 slots are filled and the last slot is not written here;
      // "ab.\ncd" sized by countLines gives "ab" in slot 0.
      for(i = 0; i < lines.length - 1; ++i) {
         lines[i] = text.substring(start, text.indexOf("\n", start) - 1);
         start = text.indexOf("\n", start) + 1;
      }

   }

   /**
    * Releases the label groups and the texts entries; the story, help and about line arrays are
    * left as they are.
    */
   public static void clearAllText() {
      clearText(0);
      clearText(3);
   }

   /**
    * Texts load first, which also builds the story, help and about lines, then the story resource
    * fills the level labels.
    */
   public final void loadAllText() {
      loadText(3);
      loadText(0);
   }

   // Reads one 16x16 tile map, 256 bytes per level, from level.dat
   public final byte[][] loadLevelMap(int levelIndex) {
      byte[] data = new byte[256];
      byte[][] map = new byte[16][16];
      int col = 0;
      InputStream stream = null;

      int row;
      try {
         stream = this.getClass().getResourceAsStream("/level.dat");
         // Level n starts at byte n*256, so level 2 begins at byte 512; bytes the read does not
         // deliver stay 0.
         stream.skip(levelIndex * 256);
         stream.read(data, 0, 256);
         stream.close();
      } catch (Exception e) {
      }

      for(row = 0; row < 16; ++row) {
         for(col = 0; col < 16; ++col) {
            // The data is row-major: map[1][0] comes from data[16].
            map[row][col] = data[row * 16 + col];
         }
      }

      return map;
   }
}
