/*
 * Constrains one body in one of two modes chosen by a flag. As a motor, it drives the body's spin
 * toward targetX through an accumulated angular impulse clamped to plus or minus maxForce.
 * Otherwise, it pushes the body along an axis built from targetX and targetY, which can be turned
 * into the body's frame. ContactPool calls step once per frame to rebuild the axis and reapply the
 * stored impulse, then calls reset in each velocity pass to add and clamp a correction and apply
 * only the change. The static scratch vectors are shared by every instance.
 */
package unnamed;

import java.util.Vector;

public final class Wheel implements Controller
{
    private Sprite body;
    private int targetX;
    private int targetY;
    private boolean motor;
    private boolean localAxis;
    private int maxForce;
    private static FixedVector tmpAxis = new FixedVector();
    private static FixedVector tmpDelta = new FixedVector();
    private static FixedVector tmpPrevious = new FixedVector();
    private FixedVector impulse = new FixedVector();
    private FixedVector axis = new FixedVector();
    private FixedVector normal = new FixedVector();
    private FixedVector accumulated = new FixedVector();
    private ReadContext userState = null;

    private Wheel(final Wheel wheel, final Sprite[] array) {
        if (array != null) {
            // The table is indexed by the old body's index; a null table keeps the same body.
            this.body = array[wheel.body.index];
        }
        else {
            this.body = wheel.body;
        }
        this.targetX = wheel.targetX;
        this.targetY = wheel.targetY;
        this.motor = wheel.motor;
        this.localAxis = wheel.localAxis;
        this.maxForce = wheel.maxForce;
        if (wheel.userState != null) {
            this.userState = wheel.userState.copy();
        }
    }

    public final Controller remap(final Sprite[] array) {
        return new Wheel(this, array);
    }

    private Wheel() {
    }

    public static Wheel read(final PhysResource physResource, final Vector vector, final ReadContext readContext) {
        final Wheel wheel = new Wheel();
        wheel.body = (Sprite)vector.elementAt(physResource.readByte());
        wheel.targetX = physResource.readInt();
        wheel.targetY = physResource.readInt();
        wheel.maxForce = physResource.readInt();
        // Flag bit 0 selects motor mode and bit 1 a body-frame axis, so a value of 3 sets both.
        final int flags = physResource.readByte();
        wheel.motor = (flags & 0x1) > 0;
        wheel.localAxis = ((flags & 0x2) > 0x0);
        if (physResource.getVersion() > 1792) {
            physResource.beginExtension();
            if (readContext != null) {
                wheel.userState = readContext.derive();
            }
        }
        return wheel;
    }

    public final void step() {
        if (this.motor) {
            this.body.applyAngularImpulse(this.accumulated.x);
            return;
        }
        Wheel.tmpAxis.set(this.targetX, this.targetY);
        // the axis may be given in the body's own frame
        if (this.localAxis) {
            this.body.getRotation().rotate(Wheel.tmpAxis, this.axis);
        }
        else {
            this.axis.x = Wheel.tmpAxis.x;
            this.axis.y = Wheel.tmpAxis.y;
        }
        this.normal.x = this.axis.x;
        this.normal.y = this.axis.y;
        this.normal.normalize();
        this.body.nudge(this.accumulated);
    }

    public final void reset() {
        if (this.motor) {
            // drive the spin toward the target, keeping the accumulated value within the force limit
            final int delta = (int)((this.body.spin - this.targetX) * this.body.shape.inertia >> 24);
            Wheel.tmpPrevious.x = this.accumulated.x;
            // Example: spin 300, target 100 and inertia 1 << 24 give a delta of 200; an
            // accumulated 900 with maxForce 1000 clamps to 1000, so only 100 is applied.
            this.accumulated.x = Math.max(Math.min(this.accumulated.x + delta, this.maxForce), -this.maxForce);
            this.body.applyAngularImpulse(this.accumulated.x - Wheel.tmpPrevious.x);
            return;
        }
        this.impulse.x = this.axis.x;
        this.impulse.y = this.axis.y;
        // Takes off the part along normal, scaled by the body's velocity dot normal shifted down 12
        // bits.
        this.impulse.addScaled(this.normal, -(((long)this.normal.x * this.body.velocity.x + (long)this.normal.y * this.body.velocity.y) >> 12));
        // The result is scaled by mass. Each component of the running total is then clamped to
        // plus or minus maxForce, so only the clamped increase reaches the body.
        this.impulse.scale((long)this.body.shape.mass);
        Wheel.tmpPrevious.set(this.accumulated);
        this.accumulated.x += this.impulse.x;
        this.accumulated.y += this.impulse.y;
        this.accumulated.clampMax(this.maxForce);
        this.accumulated.clampMin(-this.maxForce);
        Wheel.tmpDelta.setDifference(this.accumulated, Wheel.tmpPrevious);
        this.body.nudge(Wheel.tmpDelta);
    }

    public final boolean accepts(final Sprite sprite) {
        return sprite.sharesIndex(this.body);
    }
}
