package Norlevan;

/**
 * The turtle (mode 2): three sizes, frames 57 to 59, popping as image 60.
 */
public final class JumpBehavior extends Actor {

    private int tickCount = 0;

    public JumpBehavior(Bouncer bouncer) {
        super(bouncer);
    }

    public final void init() {
        bouncer.stepX = 75;
        bouncer.stepY = 150;
        bouncer.frameCount = 3;
        bouncer.initCount = bouncer.frameCount;
        bouncer.scaleX = 256;
        bouncer.scaleY = 256;
    }

    public final void onTick(final int n) {
        ++tickCount;
        bouncer.animator.frame = tickCount;
    }
}
