/*
 * Runs a player sprite and a second body that the player can send upward. load caches sprites and
 * derived sizes from the current level, and it must run before render or update; unload drops them
 * again. Each update moves the player by velX, clamps it to minX..maxX and picks a walking frame.
 * It also tests every active entity for overlap at three heights; a hit starts a parabolic fall
 * through launch, and passing groundY once the level has ended costs a life. tryHook attaches the
 * body, which updatePhysics then moves in 8.8 fixed point, clearing tiles and reacting to entity
 * hits according to mode.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Constants {
    /**
     * 8.8 fixed point: launch makes it negative, and update adds 256 to it on each tick while
     * busy.
     */
    public int fallVelocity;
    public int baseY = 0;
    public int speed;
    public int posX;
    public int posY;
    public int hitWidth;
    public int hitHeight;
    public int frameWidth;
    public int frameHeight;
    public int homeX;
    public int velX;
    private int tick;
    private boolean facingRight;
    public boolean hooked;
    private boolean wasHit;
    private SpriteListener entities;
    private Sprite sprite;
    private Sprite indicatorSprite;
    private int groundY;
    private int minX;
    private int maxX;
    private int leftEdge;
    private int rightEdge;
    private int startPercent;
    private Graphics graphics;
    private int animDelay;
    /**
     * Used only as a body speed: attach sets bodyVelY to its negative, and (screenWidth * 128 >>
     * 8) is half of it.
     */
    private static final int screenWidth = 320 * NorlevanPets.maxPets;
    private int markTimer;
    private int indicatorWidth;
    private int indicatorHeight;
    private int indicatorTimer;
    private Sprite bodySprite;
    private Sprite normalSprite;
    private Sprite bigSprite;
    private Image ropeImage;
    private int bodyX;
    private int bodyY;
    private int bodyYFixed;
    private int bodyVelY;
    private int bodyWidth;
    private int bodyHeight;
    private int ropeWidth;
    private int slideCount;
    private int markWidth;
    private int markHeight;
    private int areaWidth;
    private int areaHeight;
    private int animPhase;
    private SpriteListener obstacles;
    private Constants anchor;
    private TileMap tileMap;
    private Sprite markSprite;
    private int mode;
    private int lastRow;
    public static final int scale = 1 * NorlevanPets.maxPets;
    // Pixels the player moves a tick while a direction key is held: 176 px in about 30 ticks.
    public static final int MOVE_STEP = 6;

    /**
     * startPercent is kept so that reset can restore homeX after play changes it.
     */
    public Constants(int leftPercent, int rightPercent, int startPercent) {
        fallVelocity = 0;
        tick = 0;
        animDelay = 0;
        facingRight = false;
        indicatorTimer = -1;
        leftEdge = 0;
        rightEdge = 0;
        wasHit = false;
        markTimer = -1;
        this.startPercent = startPercent;
        homeX = this.startPercent;
        // The edges are percentages of 176, e.g. 50 gives 88.
        this.leftEdge = 176 * leftPercent / 100;
        this.rightEdge = 176 * rightPercent / 100;
    }

    /**
     * Centres the hit box on 176 * homeX / 100, so homeX 50 gives posX 88 - hitWidth / 2. It
     * stands the sprite 11 px plus its frame height above the bottom, shifted by
     * NorlevanPets.speed. Clearing busy ends any fall in progress.
     */
    public final void reset() {
        fallVelocity = 0;
        homeX = startPercent;
        NorlevanPets.busy = false;
        sprite.setFrame(0);
        posX = 176 * homeX / 100 - hitWidth / 2;
        posY = 176 + NorlevanPets.speed - (11 + frameHeight);
    }

    public final void load() {
        try {
            sprite = GameData.createSprite(36);
            indicatorSprite = NorlevanPets.instance.level.spriteCache.getSprite(55);
            indicatorWidth = indicatorSprite.getWidth();
            indicatorHeight = indicatorSprite.getHeight();
            frameWidth = sprite.getWidth();
            frameHeight = sprite.getHeight();
            // hitWidth is 80/256 of the frame and hitHeight is half of it, so a 32 x 32 frame
            // gives 10 x 16.
            hitWidth = frameWidth * 80 >> 8;
            hitHeight = frameHeight * 128 >> 8;
            groundY = 176;
            // 2048 * v / 8 is exactly 256 * v, so the shift leaves speed equal to viewScale.
            speed = (2048 * NorlevanPets.instance.level.tileMap.viewScale / 8) >> 8;
            posX = 176 * homeX / 100;
            posY = 176 + NorlevanPets.speed - (11 + frameHeight);
            loadSprites(NorlevanPets.instance.level.finalLevel ? 1 : 0);
            entities = NorlevanPets.instance.level.entityPool;
            fallVelocity = 0;
            // Keeps the hit box centre 3 px inside each edge; leftEdge 0 with hitWidth 10 gives
            // minX -2.
            minX = leftEdge - (hitWidth >> 1) + 3;
            maxX = rightEdge - (hitWidth >> 1) - 3;
        } catch (Exception e) {
            return;
        }
    }

    public final void unload() {
        sprite = null;
        indicatorSprite = null;
        entities = null;
        clearSprites();
    }

    /**
     * The attachment is drawn first so that the player sprite covers it, and it is skipped during
     * a fall. The indicator is centred over the hit box. tryHook sets indicatorTimer to 1, so the
     * indicator shows on two renders.
     */
    public final void render(Graphics graphics) {
        this.graphics = graphics;
        if (!NorlevanPets.busy) {
            drawAttachment(this.graphics);
        }
        int px = posX;
        int py = posY;
        sprite.setPosition(px + NorlevanPets.mode - frameWidth / 2 + 4, py);
        sprite.paint(this.graphics);
        if (indicatorTimer >= 0) {
            px = posX + hitWidth / 2 - indicatorWidth / 2;
            py = posY - indicatorHeight;
            indicatorSprite.setPosition(px + NorlevanPets.mode, py);
            indicatorTimer--;
            indicatorSprite.paint(this.graphics);
        }
    }

    public final void update(int dt) {
        int transform = Sprite.TRANS_NONE;
        tick++;
        if (NorlevanPets.waiting) {
            return;
        }
        // Movement and body physics run before the busy check, so the body keeps flying during a
        // fall.
        posX += velX;
        updatePhysics();
        boolean prevFacing = facingRight;
        if (NorlevanPets.busy) {
            fallVelocity += 256;
            // v is a multiple of 256, so v * v >> 16 is (v / 256) squared. The arc starts at baseY
            // plus the square of sqrt(hitHeight), rises to baseY when v reaches 0, and then drops
            // symmetrically.
            posY = baseY + (fallVelocity * fallVelocity >> 16);
            if (posY > groundY && NorlevanPets.instance.level.ended) {
                NorlevanPets.setLives(NorlevanPets.lives - 1);
                NorlevanPets.savedLives = NorlevanPets.lives;
                NorlevanPets.saveProgress();
                // nextLifeScore drops by 1000 only while it would stay above totalScore.
                if (NorlevanPets.totalScore < (NorlevanPets.nextLifeScore - 1000)) {
                    NorlevanPets.nextLifeScore -= 1000;
                }
                // Negative lives mean no life is left to restart, so every entity is
                // released instead.
                if (NorlevanPets.lives >= 0) {
                    NorlevanPets.instance.level.resetLevel();
                } else {
                    entities.releaseAll();
                }
            }
            return;
        }
        // The clamp applies only while the player is not falling.
        if (posX < minX) {
            posX = minX;
        }
        if (posX > maxX) {
            posX = maxX;
        }
        // Standing shows frame 0, and moving alternates frames 1 and 2 by the parity of tick. A
        // turn sets animDelay to 1, and the decrement below brings it back to 0 before the next
        // update.
        if (animDelay <= 0) {
            int frame = 0;
            if (velX != 0) {
                frame = 1 + (1 & tick);
                facingRight = velX > 0;
            }
            // Facing right mirrors the frames.
            if (facingRight) {
                transform = Sprite.TRANS_MIRROR;
            }
            // On the tick of a turn, frame 0 is shown facing the new way.
            if (prevFacing != facingRight) {
                animDelay = 1;
                frame = 0;
                if (facingRight) {
                    transform = Sprite.TRANS_MIRROR;
                } else {
                    transform = Sprite.TRANS_NONE;
                }
            }
            sprite.setFrame(frame);
            sprite.setTransform(transform);
        }
        animDelay--;
        // The active count is read once, before the loop.
        int i = entities.activeCount;
        int idx = 0;
        Bouncer e;
        boolean touching;
        // Probes at posY, posY+10 and posY+20. The middle probe counts only while
        // NorlevanPets.speed is non-negative. launch ignores repeats once busy, but pauseLevel runs
        // on each hit.
        while (idx < i) {
            e = (Bouncer) entities.getActive(idx);
            touching = e.overlaps(posX, posY, hitWidth);
            if (touching) {
                launch();
                NorlevanPets.instance.level.pauseLevel();
            } else if (e.overlaps(posX, posY + 10, hitWidth) && NorlevanPets.speed >= 0) {
                launch();
                NorlevanPets.instance.level.pauseLevel();
            } else if (e.overlaps(posX, posY + 20, hitWidth)) {
                launch();
                NorlevanPets.instance.level.pauseLevel();
            }
            idx++;
        }
    }

    /**
     * Once waiting is set, update returns right after advancing tick. Repeat calls do nothing
     * while waiting stays true.
     */
    public final void dive() {
        if (!NorlevanPets.waiting) {
            NorlevanPets.waiting = true;
            sprite.setFrame(4);
        }
    }

    /**
     * Repeat calls are ignored while busy. baseY is placed hitHeight above the current position,
     * which makes it the top of the arc.
     */
    private void launch() {
        if (!NorlevanPets.busy) {
            velX = 0;
            sprite.setFrame(3);
            NorlevanPets.busy = true;
            // The unary minus binds before the shift, so this is (-sqrt) << 8.
            fallVelocity = -NorlevanPets.sqrt(hitHeight) << 8;
            baseY = posY - hitHeight;
        }
    }

    private int getCenterX() {
        return posX + hitWidth / 2;
    }

    /**
     * The body is only sent when none is out, the player is not falling, and a timed level exists.
     */
    public final void tryHook() {
        if (!hooked && !NorlevanPets.busy && NorlevanPets.instance.level != null && NorlevanPets.instance.level.timed) {
            indicatorTimer = 1;
            attach();
        }
    }

    /**
     * Must be run again whenever bodySprite changes, because these sizes feed drawing, tile lookup
     * and hit tests.
     */
    private void measureSprites() {
        bodyWidth = bodySprite.getWidth();
        bodyHeight = bodySprite.getHeight();
        ropeWidth = ropeImage.getWidth();
        markWidth = markSprite.getWidth();
        markHeight = markSprite.getHeight();
    }

    private void loadSprites(int newMode) {
        mode = newMode;
        try {
            ropeImage = GameData.loadImage(27);
        } catch (Exception ignored) {
        }
        normalSprite = NorlevanPets.instance.level.spriteCache.getSprite(28);
        bodySprite = normalSprite;
        bigSprite = null;
        // bigSprite stays null outside mode 1, and setMode checks for that.
        if (mode == 1) {
            bigSprite = NorlevanPets.instance.level.spriteCache.getSprite(29);
            bodySprite = bigSprite;
        }
        markSprite = NorlevanPets.instance.level.spriteCache.getSprite(23);
        measureSprites();
        areaWidth = 176;
        areaHeight = 176;
        // The body starts centred and 11 px above the bottom; bodyWidth 16 gives bodyX 80.
        bodyX = areaWidth / 2 - bodyWidth / 2;
        bodyY = areaHeight - bodyHeight - 11;
        // The 8.8 copy lets speeds below one pixel per tick build up.
        bodyYFixed = bodyY << 8;
        obstacles = NorlevanPets.instance.level.entityPool;
        anchor = NorlevanPets.instance.level.player;
        hooked = false;
        tileMap = NorlevanPets.instance.level.tileMap;
    }

    private void clearSprites() {
        bodySprite = null;
        ropeImage = null;
        obstacles = null;
        anchor = null;
        tileMap = null;
        markSprite = null;
    }

    private void drawAttachment(Graphics graphics) {
        int dx;
        int dy;
        int bottomY;
        int clipH;
        int srcX = 0;
        int transform = Sprite.TRANS_NONE;

        // The mark is drawn only while the anchor is not falling. showMark sets markTimer to 1, so
        // the mark shows twice.
        if (markTimer >= 0 && anchor.fallVelocity == 0) {
            markTimer--;
            markSprite.paint(graphics);
        }
        if (!hooked) {
            return;
        }
        dx = bodyX - bodyWidth / 2 + 1 + NorlevanPets.mode + mode * 4;
        if (NorlevanPets.speed >= 0) {
            dy = bodyY + NorlevanPets.speed;
        } else {
            dy = bodyY;
        }
        int screenBottom = 176;
        // At or below 176, the body is drawn a further 50 px lower.
        if (dy < screenBottom) {
            bodySprite.setPosition(dx, dy);
        } else {
            bodySprite.setPosition(dx, dy + 50);
        }
        bodySprite.paint(graphics);
        dy = bodyY;
        int dh = bodyHeight;
        if (NorlevanPets.speed >= 0) {
            bottomY = dy + dh + NorlevanPets.speed;
        } else {
            bottomY = dy + dh;
        }
        // Even animPhase draws the trail mirrored, so it flips every update.
        if ((animPhase & 1) == 0) {
            transform = Sprite.TRANS_MIRROR;
        }
        // The trail runs from the body's bottom to the area's bottom, adjusted by both speeds,
        // plus 2. With areaHeight 176, both speeds 0 and bottomY 100, it is 78 px tall. It is
        // drawn only when it is taller than 1 px.
        clipH = areaHeight - anchor.speed - bottomY + NorlevanPets.speed + 2;
        if (clipH > 1) {
            graphics.drawRegion(ropeImage, srcX, 0, ropeWidth, clipH, transform, bodyX + NorlevanPets.mode + mode * 4, bottomY, 0);
        }
    }

    /**
     * Parks the body at the bottom of the area and leaves bodyX unchanged.
     */
    private void detach() {
        bodyY = areaHeight;
        bodyYFixed = bodyY << 8;
        hooked = false;
    }

    private void updatePhysics() {
        if (!(hooked)) return;
        animPhase++;
        // Detaching does not end this call, so the movement below still runs, this time from the
        // parked bottom position.
        if (bodyY <= 2 && NorlevanPets.speed >= 0 || bodyY <= 2 + NorlevanPets.speed && NorlevanPets.speed < 0) {
            detach();
        }
        // A body within 17 px of the top snaps to row 2, and the next call detaches it.
        if (bodyY < 17 && NorlevanPets.speed >= 0) {
            bodyY = 2;
        } else if (bodyY < 6 + NorlevanPets.speed + 11 && NorlevanPets.speed < 0) {
            bodyY = 2 + NorlevanPets.speed;
        } else {
            // The move is 1.5 x bodyVelY; bodyVelY -320 moves 480/256, about 1.9 px up.
            bodyYFixed += bodyVelY + (bodyVelY / 2);
            bodyY = bodyYFixed >> 8;
        }
        // A positive bodyVelY means the body is falling after a mode 1 hit. When it fell after a
        // vertical hit and its fall has passed 11 px, it speeds up to screenWidth. It resets once
        // it is below 176 + speed.
        if (bodyVelY > 0) {
            slideCount++;
            if (slideCount * (bodyVelY + (bodyVelY / 2)) >> 8 > 11 && wasHit) {
                bodyVelY = (screenWidth * 128 >> 8) * 2;
            }
            if (bodyY > NorlevanPets.speed + 176) {
                resetPosition();
            }
        }
        // Cells are 11 px. The scan covers each row entered since the last update, so a fast body
        // cannot skip a tile. Storing row - 1 means the row already checked is left out next time,
        // and the loop is empty when the row has not changed.
        int grid = 11;
        int midCenter = bodyX + (bodyWidth >> 1);
        int col2 = midCenter / grid;
        int prevRow = lastRow;
        int midY = bodyY + (bodyHeight >> 1);
        int row = midY / grid;
        lastRow = row - 1;
        // A falling body ignores tiles and entities.
        if (bodyVelY > 0) {
            return;
        }
        // scan the tile column passed since the last update
        for (int tr = row; tr <= prevRow; tr++) {
            int t = tileMap.tileIndex(col2, tr, null);
            // Only the first solid tile is cleared, and then the body detaches.
            int tileVal = (tileMap.solid)[t];
            if (tileVal != 0) {
                tileMap.clearTile(t, col2, tr, null, 0);
                detach();
                break;
            }
        }
        int oc = obstacles.activeCount;
        for (int i = 0; i < oc; i++) {
            Bouncer obs = (Bouncer) obstacles.getActive(i);
            // Kind 6 is not hit-tested. Once its behavior is finished, the body resets and the
            // scan stops.
            if (obs.kind == 6) {
                boolean finished = obs.behavior.isFinished();
                if (finished) {
                    resetPosition();
                    return;
                }
            } else {
                // A non-zero offset counts as a hit, and its sign and size drive the bounce below.
                // hitTest at the body's top edge decides whether the hit is vertical.
                int hit = obs.hitOffset(bodyX + bodyWidth / 2, bodyY + (bodyHeight >> 1));
                if (hit != 0) {
                    boolean hitVert = obs.hitTest(bodyX + bodyWidth / 2, bodyY);
                    int curIdx = obs.curIndex;
                    int nextIdx = curIdx + 1;
                    // The index advances only on a vertical hit in mode 0. Kind 3 then overrides
                    // this by the direction of its speed.
                    if (!hitVert || mode == 1) {
                        nextIdx = curIdx;
                    }
                    if (obs.kind == 3) {
                        int sign = obs.animator.speed;
                        if (sign != 0) {
                            if ((sign > 0) == (hit > 0)) {
                                nextIdx = curIdx + 1;
                            } else {
                                nextIdx = curIdx - 1;
                            }
                        } else if (hit > 0) {
                            obs.animator.speed = 256;
                        } else {
                            obs.animator.speed = -256;
                        }
                    }
                    // An index at or past initCount collects the obstacle. Otherwise the obstacle
                    // steps to the new index, and a mark is shown at the body, never above the
                    // obstacle's top.
                    if (nextIdx >= obs.initCount) {
                        obs.collect(hit);
                    } else {
                        int markX = bodyX;
                        int markY = bodyY;
                        if (markY < obs.posY) {
                            markY = obs.posY;
                        }
                        int inWidth = obs.drawW;
                        showMark(markX - markWidth / 2 + NorlevanPets.mode, markY - markHeight / 2 + NorlevanPets.speed);
                        obs.moveToIndex(nextIdx);
                        // hit is scaled by half the obstacle's width, so with drawW 40 and hit 5
                        // the result is BOUNCE_SPEED / 4. Magnitudes below 100 * maxPets are
                        // pushed out to that value, and 0 becomes positive.
                        int inSpeed = hit * Bouncer.BOUNCE_SPEED / (inWidth >> 1);
                        int minSpeed = 100 * NorlevanPets.maxPets;
                        if (inSpeed > -minSpeed && inSpeed < 0) {
                            inSpeed = -minSpeed;
                        } else if (inSpeed < minSpeed && inSpeed >= 0) {
                            inSpeed = minSpeed;
                        }
                        obs.velX = inSpeed;
                    }
                    // Mode 0 ends on the first hit. In mode 1, a vertical hit centres the body on
                    // the obstacle and drops it at a quarter of screenWidth, while a side hit
                    // drops it at the full screenWidth.
                    if (mode == 0) {
                        resetPosition();
                        return;
                    }
                    if (mode == 1) {
                        if (hitVert) {
                            bodyX = obs.posX + (obs.drawW / 2) - (bodySprite.getWidth() / 2);
                            bodyY = obs.posY + (obs.drawH / 2);
                            bodyVelY = ((screenWidth * 128) >> 8) / 2;
                            wasHit = true;
                            return;
                        }
                        bodyVelY = (screenWidth * 128 >> 8) * 2;
                        wasHit = false;
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Unlike detach, this also moves bodyX relative to the anchor's posX.
     */
    private void resetPosition() {
        bodyY = areaHeight;
        bodyYFixed = bodyY << 8;
        bodyX = anchor.posX + bodyWidth / 2;
        hooked = false;
    }

    /**
     * Centres the body on the anchor at the anchor's posY and sends it upward at screenWidth.
     * lastRow is set to the centre row itself, so the first tile scan includes the starting cell.
     */
    private void attach() {
        if (!hooked) {
            hooked = true;
            int cx = anchor.getCenterX();
            bodyX = cx - bodyWidth / 2;
            cx = anchor.posY;
            bodyY = cx;
            cx = bodyY;
            cx <<= 8;
            bodyYFixed = cx;
            cx = 11;
            int dy = bodyY;
            dy += bodyHeight >> 1;
            lastRow = dy / cx;
            bodyVelY = -screenWidth;
            slideCount = 0;
            wasHit = false;
        }
    }

    /**
     * When there is no bigSprite, mode still becomes 1, but the body keeps the normal sprite and
     * sizes.
     */
    public final void setMode(int newMode) {
        if (mode != newMode) {
            mode = newMode;
            if (mode == 0) {
                bodySprite = normalSprite;
            } else if (bigSprite != null) {
                bodySprite = bigSprite;
            } else {
                return;
            }
            measureSprites();
        }
    }

    /**
     * markTimer 1 makes the mark draw on two renders.
     */
    private void showMark(int x, int y) {
        markSprite.setPosition(x, y);
        markTimer = 1;
    }
}
