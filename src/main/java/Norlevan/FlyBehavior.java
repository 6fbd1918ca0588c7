/*
 * Runs a bouncer through a repeated bounce and then trades it for a pet. init sets the bouncer's
 * score and frame values, loads the bounce sheet and places a pet bouncer in the level's entity
 * pool. isFinished starts a bounce when the bouncer's animator is on frame 0 to 2 or 9 to 12, and
 * anchors the bounce at the bouncer's position. onTick then advances animPhase, and drawOverlay
 * paints either the bouncer's own animation or the bounce sheet. When the third bounce completes,
 * drawOverlay swaps the bouncer for the pet and scores. onReset clears the count.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;

public final class FlyBehavior extends Actor {
   private int anchorX;
   private int anchorY;
   private int animPhase = 0;
   private int bounceCount;
   private AnimatedSprite sprite;
   private Bouncer pet;
   private boolean bouncing;

   public FlyBehavior(Bouncer bouncer) {
      super(bouncer);
   }

   public final void init() {
      this.bouncer.points = 300;
      this.bouncer.popupPoints = 150;
      this.bouncer.frameCount = 14;
      this.bouncer.initCount = this.bouncer.frameCount;
      this.bouncer.baseFrame = 3;
      this.bouncer.scaleX = 213;
      this.bouncer.scaleY = 213;
      this.bouncer.startAir = 20;
      this.sprite = new AnimatedSprite();
      this.sprite.setSprite(NorlevanPets.instance.level.spriteCache.getSprite(2));
      NorlevanPets.instance.level.spriteCache.getSprite(3);
      // The pet is created and pooled here but gets its position only when the third bounce
      // completes.
      this.pet = new Bouncer();
      NorlevanPets.instance.level.entityPool.add(this.pet);
      this.pet.setup(0, 0, 0, 0, 0, false);
   }

   public final void onExit() {
      this.bouncer.animator.speed = 255;
      NorlevanPets.instance.level.player.setMode(1);
   }

   public final void paint(Graphics graphics) {
   }

   public final void onReset() {
      this.bounceCount = 0;
      this.bouncing = false;
   }

   public final void drawOverlay(Graphics graphics) {
      System.out.println("cochon");
      if (!this.bouncing) {
         // The same -2 and -7 offsets are used in both branches, so switching to the bounce sheet
         // keeps the drawing in place.
         this.bouncer.animator.setPosition(this.bouncer.posX + this.bouncer.offX + NorlevanPets.mode - 2, this.bouncer.posY + this.bouncer.offY + NorlevanPets.speed - 7);
         this.bouncer.animator.paintSprite(graphics);
      } else {
         // animPhase is fixed point with 8 fractional bits, and onTick adds 128 per call, so the
         // frame moves every second update. For example, 640 >> 8 gives frame 2. The bounce ends
         // on the sheet's last frame.
         int frame = this.animPhase >> 8;
         if (frame >= this.sprite.sprite.getRawFrameCount() - 1) {
            // The sheet is still painted on this last frame, because the drawing below runs
            // whether or not the bounce just ended.
            this.bouncing = false;
            this.bouncer.animator.setPhase(0);
            ++this.bounceCount;
            // After the third bounce the pet is released and the score is credited.
            if (this.bounceCount >= 3) {
               this.pet.setPosition(this.bouncer.posX, this.bouncer.posY);
               GameSession session = NorlevanPets.instance.level;
               session.entityPool.add(this.pet);
               session.entityPool.acquire();
               session.entityPool.release(this.bouncer);
               session.player.setMode(0);
               this.pet.showEffect();
               // With the values from init, 300 is added to the score and the popup shows 150.
               NorlevanPets.instance.baseScore += this.bouncer.points;
               NorlevanPets.instance.updateScore();
               NorlevanPets.instance.level.showPopup(this.bouncer.posX, this.bouncer.posY, this.bouncer.popupPoints);
            }
         }

         this.sprite.setPosition(this.anchorX + this.bouncer.offX + NorlevanPets.mode - 2, this.anchorY + this.bouncer.offY + NorlevanPets.speed - 7);
         this.sprite.frame = frame;
         this.sprite.paintSprite(graphics);
         // Pinning the bouncer to the anchor keeps it still for as long as the bounce plays.
         this.bouncer.setPosition(this.anchorX, this.anchorY);
      }
   }

   public final void onTick(int delta) {
      System.out.println("update");
      // animPhase advances even when no bounce is running; isFinished sets it back to 0 when a
      // bounce begins.
      this.animPhase += 128;
      this.bouncer.animator.update(delta);
   }

   public final boolean isFinished() {
      int frame = this.bouncer.animator.frameIndex;
      boolean started = false;
      // Returns true only when it has just started a bounce. A call on a matching frame during a
      // bounce restarts it from frame 0, and other frames leave the state unchanged.
      if (frame < 3 && frame >= 0 || frame <= 12 && frame >= 9) {
         this.anchorX = this.bouncer.posX;
         this.anchorY = this.bouncer.posY;
         this.bouncing = true;
         this.animPhase = 0;
         started = true;
      }

      return started;
   }

   public final void onSkip(int key) {
   }

   public final void onEnter() {
   }
}
