package Norlevan;

/**
 * The turtle (mode 2): a plain pet like the pig, frames 57 to 59, popping as image 60, worth more.
 */
public final class JumpBehavior extends IdleBehavior {

    public JumpBehavior(Bouncer bouncer) {
        super(bouncer);
    }

    public final void init() {
        // Keeps the pig's sizes and frame settings and raises only the points.
        super.init();
        bouncer.points = 75;
        bouncer.popupPoints = 150;
    }
}
