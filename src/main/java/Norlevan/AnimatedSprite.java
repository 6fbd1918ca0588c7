/*
 * Paints one Sprite at a stored position, either playing its frames over elapsed time or, when
 * speed is nonzero, spinning it through a 12-step cycle of frames and transforms. update advances
 * the frame and the fixed-point phase, and paintSprite turns them into a frame and transform just
 * before painting. A sprite must first be attached through loadSprite or setSprite, because reset
 * caches the frame count the others divide by.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite extends BaseActor {

    // frame for each of the 12 rotation steps while spinning
    private static final int[] SPIN_FRAMES = {0, 1, 2, 3, 2, 1, 0, 1, 2, 3, 2, 1};
    public int frameRate = 0;
    public int speed = 0;
    public int frame = 0;
    private int elapsed = 0;
    private int phase = 0;
    private int transform;
    public int width;
    public int height;
    public SpriteListener listener = null;
    public boolean visible = true;
    public int frameIndex = 0;
    public Sprite sprite = null;
    // phase in 1/256 units
    private int fixedPos;
    private int frameCount;
    public int posX;
    public int posY;

    public AnimatedSprite() {
        this.sprite = null;
        this.speed = 0;
        this.fixedPos = 0;
    }

    public final void clearSprite() {
        this.sprite = null;
    }

    /**
     * Needs a non-null sprite; rewinds the animation and caches its size and raw frame count.
     */
    public final void reset() {
        this.posX = 0;
        this.posY = 0;
        this.width = this.sprite.getWidth();
        this.height = this.sprite.getHeight();
        this.frame = 0;
        this.sprite.setFrame(this.frame);
        this.elapsed = 0;
        this.visible = true;
        this.transform = Sprite.TRANS_NONE;
        this.sprite.setTransform(this.transform);
        this.frameCount = this.sprite.getRawFrameCount();
    }

    /* Load a sprite. */
    public final Sprite loadSprite(int filename) {
        // Takes the sprite from the current level's cache and resets this actor to its first
        // frame.
        this.sprite = NorlevanPets.instance.level.spriteCache.getSprite(filename);
        this.reset();
        return this.sprite;
    }

    public final void setSprite(Sprite sprite) {
        this.sprite = sprite;
        this.reset();
    }

    public final void paintSprite(Graphics gfx) {
        if (!this.visible) {
            return;
        }

        int transformValue;
        int frameNumber;

        if (this.speed != 0) {

            transformValue = Sprite.TRANS_NONE;
            // Phase 14 gives step 2, which is frame 2 drawn untransformed.
            this.frameIndex = this.phase % 12;

            // Steps 0 to 3 draw untransformed.
            if (4 <= this.frameIndex && this.frameIndex <= 6) {
                transformValue = Sprite.TRANS_MIRROR_ROT180;
            }

            if (7 <= this.frameIndex && this.frameIndex <= 8) {
                transformValue = Sprite.TRANS_ROT180;
            }

            if (9 <= this.frameIndex && this.frameIndex <= 11) {
                transformValue = Sprite.TRANS_MIRROR;
            }

            frameNumber = SPIN_FRAMES[this.frameIndex];
            this.sprite.setTransform(transformValue);
            this.sprite.setFrame(frameNumber % this.sprite.getRawFrameCount());

        } else {
            this.sprite.setTransform(this.transform);
            this.sprite.setFrame(this.frame % this.frameCount);
        }

        this.sprite.setPosition(this.posX, this.posY);
        this.sprite.paint(gfx);
    }

    public final void setPosition(int x, int y) {

        this.posX = x;
        this.posY = y;
    }

    public final void setPhase(int phase) {
        // Scales phase by 12/256, so phase 64 gives fixedPos 768 and spin step 3.
        this.fixedPos = phase * 12;
        this.phase = this.fixedPos >> 8;
    }

    public final void update(int delta) {

        this.elapsed += delta;

        if (this.frameRate != 0) {
            // Shifting by 8 makes frameRate a count of frames per 256 time units, so frameRate 64
            // after 100 units gives 6400 >> 8 = 25.
            this.frame = this.frameRate * this.elapsed >> 8;
            if (this.frame >= this.frameCount) {
                // Running past the last frame deactivates the actor and flags the listener, then
                // rewinds to frame 0.
                this.setActive(false);
                if (this.listener != null) {
                    this.listener.dirty = true;
                }

                this.frame = 0;
            }
        }

        if (this.speed != 0) {
            this.fixedPos += this.speed;
            this.phase = this.fixedPos >> 8;
        }

        // keep the phase non-negative
        while (this.phase < 0) {
            // 3072 is 12 * 256, so phase % 12 is unchanged while Java's % can no longer yield a
            // negative index into SPIN_FRAMES; fixedPos gains 3072 * 256 to stay in step.
            this.phase += 3072;
            this.fixedPos += 786432;
        }
    }
}
