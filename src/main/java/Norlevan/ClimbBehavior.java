package Norlevan;

/**
 * The koala (mode 3): frames 30 to 32, popping as image 33. Its nine indices take three to a
 * size. A still koala is set spinning by a hit; while it spins, hits move its index by the
 * spin's direction, and reaching a new size stops the spin.
 */
public final class ClimbBehavior extends Actor {

    private int tickCount = 0;
    // The index at which the spin was last stopped
    private int stoppedAt = -1;

    public ClimbBehavior(Bouncer bouncer) {
        super(bouncer);
    }

    public final void init() {
        bouncer.stepX = 80;
        bouncer.stepY = 160;
        bouncer.frameCount = 3;
        bouncer.initCount = 9;
        bouncer.scaleX = 256;
        bouncer.scaleY = 256;
    }

    public final void onTick(final int n) {
        ++tickCount;
        bouncer.animator.frame = tickCount;
        // Advances the spin by the animator's speed.
        bouncer.animator.update(n);
    }

    /**
     * Called by Bouncer at indices 3, 6 and 8; only the first call at an index stops the spin.
     */
    public final void onEnter() {
        if (bouncer.curIndex != stoppedAt) {
            stoppedAt = bouncer.curIndex;
            bouncer.animator.speed = 0;
        }
    }

    public final void onReset() {
        stoppedAt = -1;
        bouncer.animator.speed = 0;
    }

    public final int rowFor(final int index) {
        return index < 0 ? 0 : index / 3;
    }
}
