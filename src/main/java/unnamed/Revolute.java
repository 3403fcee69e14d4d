package unnamed;

import java.util.Vector;

/**
 * A pin: holds an anchor point of one body on an anchor point of another, leaving both free to
 * turn about it. Each anchor is in its body's own frame. Drift apart is pulled back through the
 * velocity, a fifth of it each step.
 */
public final class Revolute implements Controller {

	private Sprite bodyA;

	private Sprite bodyB;

	private FixedVector anchorA;

	private FixedVector anchorB;

	/**
	 * The anchors turned with their bodies, from the bodies' positions.
	 */
	private FixedVector armA = new FixedVector();

	private FixedVector armB = new FixedVector();

	/**
	 * The speed at which the anchors must close their distance this step.
	 */
	private FixedVector bias = new FixedVector();

	/**
	 * The impulse applied to bodyB over the step (bodyA gets it reversed), kept for the warm start.
	 */
	private FixedVector accumulated = new FixedVector();

	/**
	 * The 2x2 effective inverse mass in 24-bit fixed point, and its determinant over 2^24.
	 */
	private long k11;

	private long k12;

	private long k22;

	private long determinant;

	private ReadContext userState = null;

	private static FixedVector velocityA = new FixedVector();

	private static FixedVector velocityB = new FixedVector();

	private static FixedVector impulse = new FixedVector();

	private Revolute() {
	}

	/**
	 * Copy used when a world is cloned. The array maps an old body index to its copy; a null array
	 * keeps the same bodies.
	 */
	private Revolute(Revolute source, Sprite[] sprites) {
		if (sprites != null) {
			bodyA = sprites[source.bodyA.index];
			bodyB = sprites[source.bodyB.index];
		} else {
			bodyA = source.bodyA;
			bodyB = source.bodyB;
		}
		anchorA = new FixedVector(source.anchorA);
		anchorB = new FixedVector(source.anchorB);
		// The accumulated impulse is copied, so the clone warm-starts like the source.
		accumulated.set(source.accumulated);
		if (source.userState != null) {
			userState = source.userState.copy();
		}
	}

	public final Controller remap(Sprite[] sprites) {
		return new Revolute(this, sprites);
	}

	/**
	 * Layout: body index bytes of bodyA and bodyB, then the anchor on bodyA and the anchor on
	 * bodyB as vectors, each in its body's frame. Formats above 1792 add one extension.
	 */
	public static Revolute read(PhysResource reader, Vector bodies, ReadContext context) {
		Revolute revolute = new Revolute();
		revolute.bodyA = (Sprite)bodies.elementAt(reader.readByte());
		revolute.bodyB = (Sprite)bodies.elementAt(reader.readByte());
		revolute.anchorA = reader.readVector();
		revolute.anchorB = reader.readVector();
		if (reader.getVersion() > 1792) {
			reader.beginExtension();
			if (context != null) {
				revolute.userState = context.derive();
			}
		}
		return revolute;
	}

	/**
	 * Readies the step: arms, effective mass and the pull against drift, then applies the last
	 * step's impulse.
	 */
	public final void step() {
		bodyA.getRotation().rotate(anchorA, armA);
		bodyB.getRotation().rotate(anchorB, armB);
		long massA = bodyA.getInverseMass();
		long massB = bodyB.getInverseMass();
		long spinA = bodyA.getInverseInertia();
		long spinB = bodyB.getInverseInertia();
		k11 = massA + massB + (((long)armA.y * armA.y >> 12) * spinA >> 12) + (((long)armB.y * armB.y >> 12) * spinB >> 12);
		k12 = -(((long)armA.x * armA.y >> 12) * spinA >> 12) - (((long)armB.x * armB.y >> 12) * spinB >> 12);
		k22 = massA + massB + (((long)armA.x * armA.x >> 12) * spinA >> 12) + (((long)armB.x * armB.x >> 12) * spinB >> 12);
		// The determinant is zero when both bodies are fixed; reset then does nothing.
		determinant = (k11 * k22 - k12 * k12) >> 24;
		// Separation of the anchors, as the speed that takes a fifth of it away in one step.
		bias.x = bodyB.position.x + armB.x - bodyA.position.x - armA.x;
		bias.y = bodyB.position.y + armB.y - bodyA.position.y - armA.y;
		// 4096 * 4096 / 5 = 3355443. Over timeStep, a gap d becomes a speed that closes d / 5 in
		// one step.
		bias.scale((long)(4096 * 4096 / 5 / ContactPool.timeStep));
		// Warm start with the impulse accumulated over the last step.
		apply(accumulated);
	}

	/**
	 * One velocity iteration: the impulse that stops the anchors moving apart.
	 */
	public final void reset() {
		if (determinant == 0) {
			return;
		}
		bodyA.velocityAt(armA, velocityA);
		bodyB.velocityAt(armB, velocityB);
		// The target cancels both the relative velocity and the bias, so the anchors stop parting
		// and a fifth of the gap closes.
		long x = -(velocityB.x - velocityA.x + bias.x);
		long y = -(velocityB.y - velocityA.y + bias.y);
		// Cramer's rule on the 2x2 K; the determinant carries the 2^24 scale.
		impulse.x = (int)((k22 * x - k12 * y) / determinant);
		impulse.y = (int)((k11 * y - k12 * x) / determinant);
		accumulated.x += impulse.x;
		accumulated.y += impulse.y;
		apply(impulse);
	}

	private void apply(FixedVector push) {
		bodyB.applyImpulse(push, armB);
		// bodyA gets the same impulse reversed at its own arm.
		bodyA.applyOppositeImpulse(push, armA);
	}

	public final boolean accepts(Sprite other) {
		return other.sharesIndex(bodyA) || other.sharesIndex(bodyB);
	}
}
