/*
 * Runs as the behavior of a Bouncer. init sets the parent's points, a 213/256 draw scale and its
 * frame range, loads an extra sprite, and creates a second Bouncer in mode 1. Each ceiling hit
 * moves that sprite on one frame and makes the parent flash. Once the sprite has no frames left,
 * the next ceiling hit puts the second Bouncer in the parent's place and awards points.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;

public final class BonusMode extends Actor {
  private AnimatedSprite sprite;
  private Bouncer child;

  private int centerOffset;
  private int frame;
  private int tickCount;
  private int flashTimer;

  /**
   * init copies these into the parent's heightTable after setup has filled it, so they become the
   * per-row ceiling factors (out of 256) that scaledHeight uses.
   */
  public int[] frameDurations = { 200, 150, 150, 150, 150, 150 };

  public BonusMode(Bouncer parent) {
    super(parent);
  }

  public final void init() {
    bouncer.points = 400;
    bouncer.popupPoints = 200;
    bouncer.frameCount = 39;
    bouncer.initCount = bouncer.frameCount;
    bouncer.baseFrame = 6;
    bouncer.scaleX = 213;
    bouncer.scaleY = 213;
    bouncer.startAir = 20;
    sprite = new AnimatedSprite();
    sprite.setSprite(NorlevanPets.instance.level.spriteCache.getSprite(4));
    for (int i = 0; i < this.frameDurations.length; i++) {
      bouncer.heightTable[i] = this.frameDurations[i];
    }
    child = new Bouncer();
    NorlevanPets.instance.level.entityPool.add(child);
    // The child's own restart calls entityPool.release on it, because keepActive is false here, so
    // onCeilingHit adds it back when the swap happens.
    child.setup(1, 0, 0, 0, 0, false);
    frame = 0;
    sprite.frame = frame;
  }

  public final void paint(Graphics g) {
  }

  public final void onExit() {
    NorlevanPets.instance.level.player.setMode(0);
    // Half the width difference: a sprite 30 wide over an animator 20 wide gives 5, which centres
    // the sprite in drawOverlay.
    this.centerOffset = (sprite.width - bouncer.animator.width) / 2;
  }

  public final void onEnter() {
  }

  public final boolean isFinished() {
    return false;
  }

  public final void onReset() {
    flashTimer = 0;
    tickCount = 0;
    frame = 0;
    sprite.reset();
    sprite.frame = frame;
  }

  public final void drawOverlay(Graphics g) {
    int x = bouncer.posX + bouncer.offX + NorlevanPets.mode;
    int y = bouncer.posY + bouncer.offY + NorlevanPets.speed - 5;

    bouncer.animator.setPosition(x, y);
    bouncer.animator.paintSprite(g);
    sprite.setPosition(x - this.centerOffset, y);
    sprite.paintSprite(g);
  }

  public final void onTick(int dt) {
    tickCount++;
    bouncer.animator.update(dt);

    // For 3 ticks after a ceiling hit frame 2 is held; otherwise the frame alternates between 0
    // and 1.
    if (flashTimer > 0) {
      flashTimer--;
      bouncer.animator.frame = 2;
      return;
    }
    bouncer.animator.frame = tickCount % 2;
  }

  public final void onSkip(int i) {
  }

  public final void onCeilingHit() {
    // The sprite is hidden only after its last frame, so with 3 raw frames the swap happens on the
    // fourth hit.
    if (!sprite.visible) {
      child.setPosition(bouncer.posX, bouncer.posY);
      GameSession level = NorlevanPets.instance.level;
      level.entityPool.add(child);
      level.entityPool.acquire();
      level.entityPool.release(bouncer);
      level.player.setMode(0);
      child.showEffect();
      NorlevanPets.instance.baseScore += bouncer.points;
      NorlevanPets.instance.updateScore();
      NorlevanPets.instance.level.showPopup(bouncer.posX, bouncer.posY, bouncer.popupPoints);
    }
    frame++;
    if (frame >= sprite.sprite.getRawFrameCount()) {
      sprite.visible = false;
    } else {
      sprite.frame = frame;
    }
    flashTimer = 3;
  }
}
