/*
 * Drives a bouncer through a timed step-back. init sets its scores, frame count and scale, and
 * onTick advances its animator frame on each tick. onSkip can arm a countdown that, after more
 * than 60 further ticks, moves the bouncer back one index and shows an effect.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;

public final class BounceLevel extends Actor {

    public BounceLevel(Bouncer bouncer) {
        super(bouncer);
    }

    public final void init() {
      System.out.println("vvvvvvvvvvvvv");
        bouncer.points = 100;
        bouncer.popupPoints = 200;
        bouncer.frameCount = 5;
        bouncer.initCount = bouncer.frameCount;
        bouncer.baseFrame = 40;
        bouncer.scaleX = 213;
        bouncer.scaleY = 213;
        

    }
 private int tickCount = 0;
    public final void onEnter() {
    }

    public final void onExit() {
    }

    public final boolean isFinished() {
        return true;
    }

    public final void paint(Graphics g) {
    }
 
 
  private int countdown = -1;
 
    public final void onTick(final int n) {
      System.out.println("WWWWWWWWWWWWWWWWWWWWWww");
        ++tickCount;
        bouncer.animator.frame = tickCount;
      // A countdown of -1 means disarmed.
      if (this.countdown >= 0) {
            ++this.countdown;
            // after 60 ticks step back one index and stop counting
            if (countdown > 60) {
                bouncer.moveToIndex(bouncer.curIndex - 1);
                bouncer.showEffect();
                if (countdown > 0) {
                    countdown = -1;
                }
            }
        }
        
    }

    public final void onSkip(final int n) {
      if (n % 2 == 1) {
            this.countdown = 0;
        } else {
            this.countdown = -1;
        }
        // onSkip(5) arms the countdown and sets rowIndex to 2; onSkip(4) disarms it and also sets
        // rowIndex to 2.
        bouncer.rowIndex = n / 2;
    }
}
