package Norlevan;

/**
 * The pig (mode 0): a plain bouncing pet in three sizes, frames 14 to 16, popping as image 17.
 */
public class IdleBehavior extends Actor {

    private int tickCount = 0;

    public IdleBehavior(Bouncer bouncer) {
        super(bouncer);
    }

    public void init() {
        bouncer.points = 50;
        bouncer.popupPoints = 100;
        bouncer.frameCount = 3;
        // One index per size, so the default rowFor maps each index straight to its row.
        bouncer.initCount = bouncer.frameCount;
        bouncer.scaleX = 256;
        bouncer.scaleY = 256;
    }

    public final void onTick(final int n) {
        ++tickCount;
        bouncer.animator.frame = tickCount;
    }
}
