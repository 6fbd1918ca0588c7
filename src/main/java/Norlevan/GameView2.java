/*
 * Hosts the game on a canvas and drives it from a timer. start schedules a task that calls the
 * game's tick and then forces a repaint, which paint hands to the game, through an offscreen
 * buffer when the platform does not double buffer. Key events and show or hide notices are passed
 * to the game. Hiding and showing only toggle the running flag that the task checks, so the timer
 * keeps firing while the canvas is hidden.
 */
package Norlevan;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView2 extends GameCanvas {
   private GameLogic game;
   private boolean running = false;
   private boolean scheduled;
   private Timer frameTimer;
   private Timer secondaryTimer;
   private TimerTask frameTask;
   private TimerTask secondaryTask;
   private int periodMs;
   private int mode;
   private Image buffer;
   private Graphics bufferGraphics;
   private boolean skipFirstPaint = true;

   public GameView2(GameLogic game) {
      super(false);
      // When the platform does not double buffer, frames are drawn into an offscreen image the
      // size of the canvas and then copied to the screen.
      if (!this.isDoubleBuffered()) {
         this.buffer = Image.createImage(this.getWidth(), this.getHeight());
         this.bufferGraphics = this.buffer.getGraphics();
      }

      this.game = game;
   }

   public final void paint(Graphics graphics) {
      // The first paint call draws nothing.
      if (this.skipFirstPaint) {
         this.skipFirstPaint = false;
      } else if (this.isDoubleBuffered()) {
         this.game.paint(graphics);
      } else {
         this.game.paint(this.bufferGraphics);
         graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void keyPressed(int keyCode) {
      try {
         this.game.keyPressed(keyCode);
         this.getGameAction(keyCode);
      } catch (Exception e) {
      }

   }

   public final void keyRepeated(int keyCode) {
   }

   public final void keyReleased(int keyCode) {
      try {
         this.game.keyReleased(keyCode);
         this.getGameAction(keyCode);
      } catch (Exception e) {
      }

   }

   public final void pointerPressed(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
   }

   public final void pointerDragged(int x, int y) {
   }

   /**
    * Only running is cleared, so the timer keeps firing but its task does nothing until showNotify
    * sets running again.
    */
   public final void hideNotify() {
      try {
         this.game.onHide();
         this.suspend();
      } catch (Exception e) {
      }

   }

   public final void showNotify() {
      try {
         this.resume();
         this.game.onShow();
      } catch (Exception e) {
      }

   }

   public final void sizeChanged(int width, int height) {
   }

   public final void setFullScreenMode(boolean fullScreen) {
      super.setFullScreenMode(fullScreen);
   }

   public final void start(int periodMs, int mode) {
      // Any existing timer is stopped first, so only one frame task runs at a time.
      if (this.frameTask != null) {
         this.stop();
      }

      this.mode = mode;
      this.periodMs = periodMs;
      this.running = true;
      this.scheduled = false;
      this.frameTask = new TimerTask() {
         public final void run() {
            if (GameView2.this.running) {
               // In mode 4, frames that are already a full period late are skipped.
               if (GameView2.this.mode == 4 && System.currentTimeMillis() - this.scheduledExecutionTime() >= GameView2.this.periodMs) {
                  return;
               }

               GameView2.this.game.tick();
               if (!GameView2.this.scheduled) {
                  // serviceRepaints waits for the paint to finish, so the next tick does not start
                  // before this frame is drawn.
                  GameView2.this.repaint();
                  GameView2.this.serviceRepaints();
                  return;
               }
            }

         }
      };
      this.frameTimer = new Timer();
      // Mode 1 uses fixed-delay scheduling, where a late frame pushes the later ones back. Other
      // modes use fixed-rate scheduling, which runs missed frames in quick succession to catch up.
      if (mode == 1) {
         this.frameTimer.schedule(this.frameTask, 0L, periodMs);
      } else {
         this.frameTimer.scheduleAtFixedRate(this.frameTask, 0L, periodMs);
      }
   }

   private void stop() {
      if (this.frameTimer != null) {
         this.frameTimer.cancel();
      }

      if (this.frameTask != null) {
         this.frameTask.cancel();
      }

      // The secondary timer and task are cancelled only when scheduled is set, but their
      // references are cleared either way.
      if (this.scheduled) {
         if (this.secondaryTimer != null) {
            this.secondaryTimer.cancel();
         }

         if (this.secondaryTask != null) {
            this.secondaryTask.cancel();
         }
      }

      this.secondaryTask = null;
      this.running = false;
      this.scheduled = false;
      this.frameTimer = null;
      this.secondaryTimer = null;
   }

   private void suspend() {
      this.running = false;
   }

   private void resume() {
      this.running = true;
   }

   public final int getHeight() {
      return super.getHeight();
   }

   public final boolean isRunning() {
      return this.running;
   }
}
