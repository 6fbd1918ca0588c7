package Norlevan;

import javax.microedition.lcdui.Graphics;

/**
 * The behaviour of one pet kind. Bouncer calls these hooks; a kind writes those it needs.
 */
public abstract class Actor {
    public Bouncer bouncer;

    public Actor(Bouncer bouncer) {
        this.bouncer = bouncer;
    }

    /**
     * Sets the pet's settings; runs before the pet's animator exists.
     */
    public abstract void init();

    public abstract void onTick(int n);

    public void paint(Graphics g) {
    }

    public void drawOverlay(Graphics g) {
        // Draws the animator's sprite at the pet's position plus its offsets, shifted by
        // NorlevanPets.mode in x and NorlevanPets.speed in y like all play-area drawing.
        bouncer.animator.setPosition(bouncer.posX + bouncer.offX + NorlevanPets.mode, bouncer.posY + bouncer.offY + NorlevanPets.speed);
        bouncer.animator.paintSprite(g);
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void onReset() {
    }

    public void onSkip(int n) {
    }

    public void onFloorHit() {
    }

    public void onCeilingHit() {
    }

    /**
     * Whether a harpoon hit counts, so the pet's index moves on.
     */
    public boolean isFinished() {
        return true;
    }

    /**
     * The size row, and so the frame, that a pet index shows.
     */
    public int rowFor(int index) {
        // By default each index is its own size row; kinds with several indices to a size map them
        // here.
        return index;
    }
}
