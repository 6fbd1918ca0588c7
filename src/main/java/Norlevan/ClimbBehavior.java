package Norlevan;

/**
 * The koala (mode 3): frames 30 to 32, popping as image 33. Its nine indices take three to a
 * size. A hit sets a still koala spinning; while it spins, a hit moves its index on or back by
 * the spin's direction (Constants), and a hit at a new size stops the spin first.
 */
public final class ClimbBehavior extends Actor {

    private int tickCount = 0;

    public ClimbBehavior(Bouncer bouncer) {
        super(bouncer);
    }

    public final void init() {
        bouncer.points = 80;
        bouncer.popupPoints = 160;
        bouncer.frameCount = 3;
        // Nine indices at three to a size, which rowFor maps to the three size rows.
        bouncer.initCount = 9;
        bouncer.scaleX = 256;
        bouncer.scaleY = 256;
    }

    public final void onTick(final int n) {
        ++tickCount;
        // The frame follows the tick count before update advances the spin.
        bouncer.animator.frame = tickCount;
        // Advances the spin by the animator's speed.
        bouncer.animator.update(n);
    }

    /**
     * Called by Bouncer on a hit at indices 3, 6 and 8, the first of a new size and the last.
     */
    public final void onEnter() {
        // Zero speed stops the spin, so the hit at a new size lands on a still koala.
        bouncer.animator.speed = 0;
    }

    public final void onReset() {
        bouncer.animator.speed = 0;
    }

    public final int rowFor(final int index) {
        // Indices 0 to 2 give row 0, 3 to 5 row 1 and 6 to 8 row 2; a negative index clamps to row
        // 0.
        return index < 0 ? 0 : index / 3;
    }
}
