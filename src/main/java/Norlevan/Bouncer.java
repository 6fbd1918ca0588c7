/*
 * Moves a bouncing actor in fixed-point coordinates (pixels shifted left by 8). It moves sideways
 * at a constant velX, and vertically along a parabola whose apex is airY above floorY, with phase
 * advanced by speed. setup must run first: it fills heightTable, picks a mode-specific behavior
 * Actor, creates the animator and calls restart to place the actor at its start tile. Each update
 * integrates the motion, clamps against screen bounds and tile flags, and calls the bounce
 * helpers. Those helpers reverse the velocity and notify the behavior. onAction and moveToIndex
 * step curIndex through the frame rows, and collect starts the overlay; while the overlay is
 * active, update and paint defer to it.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Bouncer extends BaseActor {

  /**
   * Sizes and speeds are scaled by NorlevanPets.maxPets so they share one fixed-point unit with
   * positions kept as pixel values shifted left by 8.
   */
  public static final int BASE_SIZE  =  32  * NorlevanPets.maxPets;
  public static final int BOUNCE_SPEED = 192 * NorlevanPets.maxPets;
  public static final int MAX_FALL   = 40   * NorlevanPets.maxPets;

  public AnimatedSprite     animator = null;

  public TileMap            tileMap;
  public int                kind        = 0;
  public int                rowIndex    = 0;

  /**
   * frameFor returns -1 for any row at or past frameCount; a valid row is offset by baseFrame to
   * pick the sprite frame.
   */
  public int                frameCount  = 3;
  public int                initCount   = frameCount;
  public int                baseFrame   = 14;
  /**
   * Ceiling factors out of 256, applied by scaledHeight to floorY minus the tile height. For
   * example, with a tile height of 11, 250 gives 250*165>>8 = 161.
   */
  public int[]              baseHeights = { 250, 250, 180, 180, 100, 100 };
  public int[]              heightTable;

  public int                points      = 8;
  public int                popupPoints = 16;
  public int                scaleX      = 256;
  public int                scaleY      = 256;
  /**
   * Static, so all bouncers share it. When it is above zero, every horizontal rebound gets spin/2
   * minus randomInt(spin) added to BOUNCE_SPEED.
   */
  public static int         spin        = 0;

  public int                subX;
  public int                subY;
  public int                posX;
  public int                posY;
  public int                prevX;
  public int                prevY;
  public int                deltaX;
  private int               deltaY;
  public int                lastRow;
  public int                velX;

  private int               ceilBound;
  private int               leftBound;
  private int               bottomBound;
  private int               rightBound;

  public int                floorY;
  public int                ceilingY;
  public int                airY;
  public int                phase;
  public int                speed;

  public int                curIndex;
  public int                frameIndex;
  public int                blinkTimer;
  /**
   * Minimum rise after a floor bounce, used by bounceVertical to compute minAir.
   */
  public int                rebound     = 10;

  public int                hitOffX;
  public int                hitOffY;
  public int                offX;
  public int                offY;

  private boolean           keepActive;
  private int               startCol;
  private int               startRow;
  private int               startIndex;
  private int               startDir;

  private boolean           hitTop;
  private boolean           hitBottom;
  private boolean           hitRight;
  private boolean           hitLeft;

  public int                savedFrame;
  /**
   * A value of -1 means idle. tickAnim counts it down and restores savedFrame on the tick it drops
   * below zero.
   */
  public int                holdTimer   = -1;
  public int                startSpeed  = BASE_SIZE;
  public int                startAir    = 0;

  public int                spriteW;
  public int                spriteH;
  public int                drawW;
  public int                drawH;

  public Sprite             effectSprite;
  private int               effectW;
  private int               effectH;
  /**
   * showEffect sets this to 1. paint then draws the effect while it is 1 and again at 0, and stops
   * at -1.
   */
  private int               effectTicks = -1;

  public Overlay            overlay;

  public int                mode;
  public Actor              behavior    = null;

  public Bouncer() {
    overlay = new Overlay();
  }

  /**
   * Modes 0 and unlisted values use the idle behavior. Modes 4 and 5 keep the current baseFrame,
   * and modes 6 and 7 leave both behavior and baseFrame unchanged.
   */
  private void setMode(int mode) {
    this.mode = mode;
    switch (mode) {
    default:
      this.behavior = new IdleBehavior(this);
      this.baseFrame = 14;
      break;
    case 1:
      this.behavior = new BounceLevel(this);
      this.baseFrame = 40;
      break;
    case 2:
      this.behavior = new JumpBehavior(this);
      this.baseFrame = 57;
      break;
    case 3:
      this.behavior = new ClimbBehavior(this);
      this.baseFrame = 30;
      break;
    case 4:
      this.behavior = new FlyBehavior(this);
      break;
    case 5:
      this.behavior = new BonusMode(this);
      break;
    case 6:
    case 7:
      break;
    }
  }

  /**
   * behavior.onExit runs first, before the sizes are recomputed. The draw size is scaled by
   * scale/256, so a width of 24 at scale 213 gives 19. The offsets centre the sprite in a span of
   * cols*11 pixels. When the sprite is taller than that span, hitOffY is negative, so it is
   * flipped and bottomBound is moved. For example, cols 1 and height 19 give hitOffY 4 and a
   * bottom of speed+167.
   */
  private void recalcLayout() {
    behavior.onExit();
    spriteW = animator.width;
    spriteH = animator.height;
    drawW = spriteW * scaleX >> 8;
    drawH = spriteH * scaleY >> 8;
    // Column 1 of the tileMap row gives the span in cells; a rowIndex past the table falls back to
    // 1.
    int cols = (rowIndex >= tileMap.rows.length) ? 1 : tileMap.rows[rowIndex][1];
    offX = (cols * 11 - animator.width) / 2;
    offY = (cols * 11 - animator.height) / 2;
    rightBound = 176 + NorlevanPets.mode;
    leftBound = NorlevanPets.mode;
    ceilBound = NorlevanPets.speed - 5;
    spin = 0;
    hitOffX = (cols * 11 - animator.width) / 2;
    hitOffY = (cols * 11 - animator.height) / 2;
    bottomBound = NorlevanPets.speed + 176 - 11;
    if (hitOffY < 0) {
      hitOffY = -hitOffY;
      bottomBound = NorlevanPets.speed + 176 - 11 + hitOffY - 2;
    }
    overlay.active = false;
  }

  /**
   * The behavior maps the index to a row, and rowIndex is updated even when -1 is returned. For
   * example, baseFrame 14 and row 2 give frame 16.
   */
  private int frameFor(int index) {
    int row = behavior.rowFor(index);
    rowIndex = row;
    if (row >= frameCount) return -1;
    return row + baseFrame;
  }

  private int scaledHeight(int index) {
    int row = behavior.rowFor(index);
    // Rows beyond heightTable use the full floorY as the ceiling.
    if (row >= heightTable.length) return floorY;
    return heightTable[row] * (floorY - tileMap.tileHeight) >> 8;
  }

  /**
   * Returns -1 and keeps the current frame and position when the index has no row. resetPosition
   * sets ceilingY to airY, so ceilingY is recomputed from the height table after it.
   */
  public final int moveToIndex(int index) {
    int frame = frameFor(index);
    if (frame == -1) return -1;

    frameIndex = frame;
    resetPosition();

    ceilingY = scaledHeight(index);
    behavior.onSkip(index);
    curIndex = index;

    int cols = (rowIndex >= tileMap.rows.length) ? 1 : tileMap.rows[rowIndex][1];
    spriteW = animator.width;
    spriteH = animator.height;
    drawW = spriteW * scaleX >> 8;
    drawH = spriteH * scaleY >> 8;
    offX = (cols * 11 - animator.width) / 2;
    offY = (cols * 11 - animator.height) / 2;
    rightBound = 176 + NorlevanPets.mode;
    leftBound = NorlevanPets.mode;
    spin = 0;
    ceilBound = NorlevanPets.speed - 5;
    hitOffX = (cols * 11 - animator.width) / 2;
    hitOffY = (cols * 11 - animator.height) / 2;
    bottomBound = NorlevanPets.speed + 176 - 11;
    if (hitOffY < 0) {
      hitOffY = -hitOffY;
      bottomBound = NorlevanPets.speed + 176 - 11 + hitOffY - 2;
    }
    return frame;
  }

  /**
   * Also resets the vertical motion: phase comes from startAir and speed starts at -startSpeed, so
   * the next update begins a new arc.
   */
  public final void setPosition(int x, int y) {
    posX = x;
    posY = y;
    prevX = posX;
    prevY = posY;
    subX = posX << 8;
    subY = posY << 8;
    airY = 176 - posY + startAir;
    phase = NorlevanPets.sqrt(startAir) << 8;
    speed = -startSpeed;
    ceilingY = scaledHeight(curIndex);
  }

  private void resetPosition() {
    animator.loadSprite(frameIndex);
    recalcLayout();

    prevX = posX;
    prevY = posY;
    subX = posX << 8;
    subY = posY << 8;

    // Phase 0 is the apex at floorY - airY, and y grows with phase squared. The negative speed
    // makes phase shrink, so the actor rises first; update reflects phase at zero to start the
    // fall.
    airY  = floorY - posY + startAir;
    phase = NorlevanPets.sqrt(startAir) << 8;
    speed = -startSpeed;
    ceilingY = airY;

    int cols = (rowIndex >= tileMap.rows.length) ? 1 : tileMap.rows[rowIndex][1];
    offX = (cols * 11 - animator.width) / 2;
    offY = (cols * 11 - animator.height) / 2;
    spin = 0;
    rightBound = 176 + NorlevanPets.mode;
    leftBound = NorlevanPets.mode;
    ceilBound = NorlevanPets.speed - 5;
    hitOffX = (cols * 11 - animator.width) / 2;
    hitOffY = (cols * 11 - animator.height) / 2;
    bottomBound = NorlevanPets.speed + 176 - 11;
    if (hitOffY < 0) {
      hitOffY = -hitOffY;
      bottomBound = NorlevanPets.speed + 176 - 11 + hitOffY - 2;
    }
    // Modes 4 and above get a floor 2 pixels lower.
    if (mode >= 4) bottomBound += 2;
  }

  private void loadFrames() {
    for (int i = 0; i < this.frameCount; i++) {
      NorlevanPets.instance.level.spriteCache.getSprite(this.baseFrame + i);
    }
  }

  /**
   * Rebuilds the start state saved by setup. frameFor must run before loadSprite so frameIndex is
   * set. tileMap is fetched before the tile coordinates are converted to pixels. lastRow is set
   * from the new posY so the first update doesn't sweep rows from an old position.
   */
  public final void restart() {
    blinkTimer = 0;
    int col = startCol;
    int row = startRow;
    int index = startIndex;
    int dir = startDir;

    // keepActive, as passed to setup, decides whether this actor is taken off the sprite layer.
    if (!keepActive) {
      NorlevanPets.instance.level.entityPool.release(this);
    }
    // An index of -1 means the last frame row; for example, frameCount 3 gives index 2.
    if (index == -1) index = frameCount - 1;

    holdTimer = -1;
    spin = 0;
    curIndex = index;
    frameIndex = frameFor(index);
    animator.loadSprite(frameIndex);
    behavior.onSkip(index);

    tileMap = NorlevanPets.instance.level.tileMap;
    posX = col * tileMap.tileWidth;
    posY = row * tileMap.tileHeight;

    // dir 0 moves right, 1 keeps the actor still horizontally, and any other value moves left.
    if (dir == 0) velX = BOUNCE_SPEED;
    else if (dir == 1) velX = 0;
    else velX = -BOUNCE_SPEED;

    resetPosition();
    ceilingY = scaledHeight(index);

    animator.reset();
    lastRow = posY / tileMap.tileHeight;
    behavior.onReset();
  }

  /**
   * The order of steps matters. heightTable is reset from baseHeights before and after setMode,
   * then behavior.init may replace it, as BonusMode does. overlay.attach runs after init so it
   * sees the behavior's baseFrame and frameCount; for BonusMode that is 6+39 = 45.
   */
  public final void setup(int mode, int col, int row, int index, int dir, boolean keepActive) {
    blinkTimer = 0;
    this.keepActive = keepActive;
    startCol = col;
    startRow = row;
    startIndex = index;
    startDir = dir;
    this.kind = mode;
    heightTable = new int[baseHeights.length];
    for (int i = 0; i < baseHeights.length; i++) {
      heightTable[i] = baseHeights[i];
    }
    setMode(mode);
    for (int i = 0; i < baseHeights.length; i++) {
      heightTable[i] = baseHeights[i];
    }
    behavior.init();
    overlay.attach(baseFrame + frameCount, this);
    if (this.mode < 4) loadFrames();

    effectSprite = NorlevanPets.instance.level.spriteCache.getSprite(23);
    effectW = effectSprite.getWidth();
    effectH = effectSprite.getHeight();
    animator = new AnimatedSprite();
    floorY = 176;
    restart();
  }

  /**
   * Every reference is cleared, so no other method may be called afterwards.
   */
  public final void destroy() {
    animator.clearSprite();
    animator = null;
    tileMap = null;
    behavior = null;
    baseHeights = null;
    heightTable = null;
    effectSprite = null;
    overlay.clear();
    overlay = null;
  }

  public final void setActive(boolean active) {
    if (active != super.active) {
      super.setActive(active);
    }
  }

  /**
   * While the overlay is active, only the overlay is drawn. The effect is centred on the scaled
   * size: drawW 20 and effectW 8 place it at posX+6 plus the screen offset.
   */
  public final void paint(Graphics g) {
    if (overlay.active) {
      overlay.paint(g);
    } else if (super.active) {
      behavior.drawOverlay(g);
      if (effectTicks >= 0) {
        effectTicks--;
        int ex = posX + drawW / 2 - effectW / 2 + NorlevanPets.mode;
        int ey = posY + drawH / 2 - effectH / 2 + NorlevanPets.speed;
        effectSprite.setPosition(ex, ey);
        effectSprite.paint(g);
      }
    }
  }

  /**
   * Acts only while falling. floor is the gap from the actor's bottom to floorY. The new apex
   * height is raised to at least minAir and capped at maxAir; a tile bounce (x != 0) skips the
   * cap. Phase is then recomputed so the arc continues from the new apex. The horizontal speed is
   * reset to the base magnitude, keeping its direction.
   */
  private void bounceVertical(int x) {
    if (speed > 0) {
      speed = -speed;
      int floor = floorY - posY - drawH;
      int maxAir = floor + ceilingY;
      int minAir = floor + rebound + drawH;
      if (airY <= maxAir || x != 0) {
        if (airY < minAir) {
          airY = minAir;
          phase = NorlevanPets.sqrt(rebound << 16);
          subY = (floorY - airY << 8) + (phase * phase >> 8);
          posY = subY >> 8;
        } else {
          phase = NorlevanPets.sqrt(airY - (floorY - posY) << 16);
          subY = (floorY - airY << 8) + (phase * phase >> 8);
          posY = subY >> 8;
        }
      } else {
        airY = maxAir;
        phase = NorlevanPets.sqrt(ceilingY - drawH << 16);
        subY = (floorY - airY << 8) + (phase * phase >> 8);
        posY = subY >> 8;
      }
      if (spin > 0) {
        if (velX > 0) {
          velX = BOUNCE_SPEED + spin / 2 - NorlevanPets.randomInt(spin);
        } else if (velX < 0) {
          velX = -BOUNCE_SPEED + spin / 2 - NorlevanPets.randomInt(spin);
        }
      } else if (velX > 0) {
        velX = BOUNCE_SPEED;
      } else if (velX < 0) {
        velX = -BOUNCE_SPEED;
      }
      behavior.onFloorHit();
    }
  }

  /**
   * Acts only while rising; speed flips so the actor falls, and posY is left unclamped.
   */
  private void bounceCeiling(int x) {
    if (speed < 0) {
      speed = -speed;
      behavior.onCeilingHit();
    }
  }

  /**
   * The sign is reversed only if the actor is moving right; with spin, the speed is jittered
   * around -BOUNCE_SPEED.
   */
  private void bounceRight() {
    if (velX > 0 && spin > 0) {
      velX = -BOUNCE_SPEED + spin / 2 - NorlevanPets.randomInt(spin);
    } else if (velX > 0) {
      velX = -BOUNCE_SPEED;
    }
  }

  private void bounceLeft() {
    if (velX < 0 && spin > 0) {
      velX = BOUNCE_SPEED + spin / 2 - NorlevanPets.randomInt(spin);
    } else if (velX < 0) {
      velX = BOUNCE_SPEED;
    }
  }

  /**
   * The behavior ticks before the hold countdown, so a frame the behavior sets is overwritten on
   * the tick the hold expires.
   */
  private void tickAnim(int dt) {
    behavior.onTick(dt);
    if (holdTimer >= 0) {
      holdTimer--;
      if (holdTimer < 0) {
        animator.frame = savedFrame;
      }
    }
  }

  /**
   * Blinking returns early, so the actor does not move while blinkTimer counts down. Screen edges
   * are tested before tiles. The edge flags tell collideTile which directions were already handled
   * this step.
   */
  public final void update(int dt) {
    if (overlay.active) {
      overlay.tick();
      return;
    }
    if (blinkTimer > 0) {
      blinkTimer--;
      animator.visible = blinkTimer % 2 == 0;
      return;
    }

    // When phase passes through zero the motion turns from rising to falling. For example, phase
    // 100 with speed -300 becomes -200, and is reflected to phase 200 with speed 300.
    phase += speed;
    if (phase <= 0) {
      speed = -speed;
      phase = -phase;
    }

    subY = (floorY - airY << 8) + (phase * phase >> 8);
    subX += velX;
    posX = subX >> 8;
    posY = subY >> 8;

    deltaX = posX - prevX;
    deltaY = posY - prevY;

    // collision grid cells are 11 pixels square
    int col = posX / 11;
    int row = posY / 11;
    hitTop = false;
    hitBottom = false;
    hitRight = false;
    hitLeft = false;

    // The screen bounds include the NorlevanPets.mode offset, so posX is shifted by it before
    // comparing. The actor is clamped only when moving toward that edge.
    if (posX + NorlevanPets.mode + hitOffX <= leftBound && deltaX < 0) {
      posX = leftBound - NorlevanPets.mode - hitOffX;
      bounceLeft();
      hitTop = true;
    } else if (posX + NorlevanPets.mode + animator.width + hitOffX >= rightBound && deltaX > 0) {
      posX = rightBound - NorlevanPets.mode - animator.width - hitOffX;
      bounceRight();
      hitBottom = true;
    }

    if (posY + NorlevanPets.speed - hitOffY + animator.height >= bottomBound && deltaY > 0) {
      posY = bottomBound - NorlevanPets.speed + hitOffY - animator.height;
      bounceVertical(0);
      hitRight = true;
    } else if (posY + NorlevanPets.speed + hitOffY <= ceilBound && deltaY < 0) {
      bounceCeiling(0);
      hitLeft = true;
    }

    // when several rows were crossed in one step, test each so no tile is skipped
    int dy = row - lastRow;
    if (dy > 1 || dy < -1) {
      int dir = 0;
      if (dy >= 0) dir = 1;
      else dir = -1;
      int n = Math.abs(dy);
      for (int i = 0; i < n; i++) {
        if (collideTile(col, row - dir * (n - i - 1))) break;
      }
    } else {
      collideTile(col, row);
    }

    lastRow = row;
    prevX = posX;
    prevY = posY;
    tickAnim(dt);
  }

  /**
   * Flag 8 stops leftward motion at the cell's right edge, 4 stops rightward motion at its left
   * edge, 1 lands on the row, and 2 hits its underside. A side whose flag is set was already
   * handled by a screen edge this step. Returns true only for a vertical bounce, which ends the
   * row sweep.
   */
  private boolean collideTile(int col, int row) {
    int tile = tileMap.flagsAt(col, row, rowIndex);
    if (tile != 0) {
      if (!hitTop && (tile & 8) != 0 && deltaX < 0) {
        int tay = 0;
        int tax = 0;
        posX = (col + 1) * 11;
        bounceLeft();
      } else if (!hitBottom && (tile & 4) != 0 && deltaX > 0) {
        int tay = 0;
        int tax = 0;
        posX = col * 11;
        bounceRight();
      }

      if (!hitRight && (tile & 1) != 0 && deltaY > 0) {
        int spanY = 1;
        if (rowIndex < tileMap.rows.length) spanY = tileMap.rows[rowIndex][1];
        int yOff = spanY * 11 - animator.height;
        int contact = (posY + yOff + animator.height) - (row * 11 + yOff);
        if (contact < yOff) {
        }
        posY = row * 11;
        bounceVertical(1);
        return true;
      } else if (!hitLeft && (tile & 2) != 0 && deltaY < 0) {
        posY = (row + 1) * 11;
        bounceCeiling(1);
        return true;
      }
    }
    return false;
  }

  /**
   * The point must lie strictly inside the horizontal span and above the actor's bottom; there is
   * no top limit. BonusMode's isFinished always returns false.
   */
  public final boolean hitTest(int x, int y) {
    int ax = posX;
    int ay = posY;
    if (ay + drawH > y && ax < x && x < ax + drawW) {
      if (mode == 3 && (curIndex == 3 || curIndex == 6 || curIndex == 8)) {
        behavior.onEnter();
      }
      return behavior.isFinished();
    }
    return false;
  }

  /**
   * The index advances while it is below a per-mode limit: 2 for modes 0 and 2, 4 for mode 1, 8
   * for mode 3. Mode 3 at indices 3 and 6 calls onEnter instead. Otherwise the actor is collected;
   * modes 4 and 5 always are. Always returns true.
   */
  public final boolean onAction(boolean boing) {
    if (mode == 3 && (curIndex == 3 || curIndex == 6 || curIndex == 8)) {
      behavior.onEnter();
    } else if ((mode == 0 && curIndex < 2) || (mode == 1 && curIndex < 4) || (mode == 2 && curIndex < 2) || (mode == 3 && curIndex < 8)) {
      moveToIndex(curIndex + 1);
    } else {
      if (boing) {
        collect(0);
      } else {
        collect(2);
      }
    }
    return true;
  }

  /**
   * Returns the signed distance from the actor's centre to x, positive when x is left of it. Zero
   * means no hit, so a dead-centre hit returns 1. For example, posX 40, drawW 20 and x 45 give 5.
   */
  public final int hitOffset(int x, int y) {
    int ax = posX;
    int ay = posY;
    if (overlay.active) {
      return 0;
    } else if (ay + drawH > y && ax < x && x < ax + drawW) {
      int diff = ax + (drawW >> 1) - x;
      if (diff == 0) diff = 1;
      return diff;
    }
    return 0;
  }

  public final boolean isStunned() {
    if (blinkTimer > 0) return true;
    return false;
  }

  /**
   * Tests horizontal overlap with the span from x to x+r and requires y to lie above the actor's
   * bottom.
   */
  public final boolean overlaps(int x, int y, int r) {
    int ax = posX;
    int ay = posY;
    if (overlay.active) {
      return false;
    } else if (ax + drawW > x && ax < x + r && ay + drawH > y) {
      return true;
    }
    return false;
  }

  public final void showEffect() {
    effectTicks = 1;
  }

  /**
   * Ignored while the overlay runs, so points are added once per collection.
   */
  public final void collect(int type) {
    if (!overlay.active) {
      this.curIndex++;
      NorlevanPets.instance.baseScore += this.points;
      NorlevanPets.instance.updateScore();
      overlay.start(posX, posY, type);
      NorlevanPets.instance.level.showPopup(posX, posY, this.points);
    }
  }
}
