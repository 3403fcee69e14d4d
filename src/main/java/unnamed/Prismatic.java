package unnamed;

import java.util.Vector;

/**
 * A slider: bodyB's anchor may move along an axis fixed in bodyA through bodyA's anchor, and the
 * two bodies keep the angle between them that they had when read. Drift off the axis or off the
 * angle is pulled back through the velocity, a fifth of it each step.
 */
public final class Prismatic implements Controller {

	private Sprite bodyA;

	private Sprite bodyB;

	private FixedVector anchorA;

	private FixedVector anchorB;

	/**
	 * The axis in bodyA's frame, of length 4096.
	 */
	private FixedVector axis;

	/**
	 * bodyB's angle less bodyA's that the slider keeps.
	 */
	private int angle;

	/**
	 * The normal to the axis turned with bodyA, the arm from bodyA's position to bodyB's anchor,
	 * and bodyB's arm.
	 */
	private FixedVector normal = new FixedVector();

	private FixedVector armA = new FixedVector();

	private FixedVector armB = new FixedVector();

	/**
	 * The effective inverse mass for the sideways impulse and the turning impulse, in 24-bit fixed
	 * point, and its determinant over 2^24.
	 */
	private long k11;

	private long k12;

	private long k22;

	private long determinant;

	/**
	 * Speeds that take a fifth of the drift away in one step: sideways in 12-bit pixels a second,
	 * turning in 12-bit radians a second.
	 */
	private long sideBias;

	private long turnBias;

	/**
	 * The sideways and turning impulses applied to bodyB over the step (bodyA gets them reversed),
	 * kept for the warm start.
	 */
	private int sideImpulse;

	private int turnImpulse;

	private ReadContext userState = null;

	private static FixedVector scratch = new FixedVector();

	private static FixedVector velocityA = new FixedVector();

	private static FixedVector velocityB = new FixedVector();

	private Prismatic() {
	}

	/**
	 * Copy used when a world is cloned. The array maps an old body index to its copy; a null array
	 * keeps the same bodies.
	 */
	private Prismatic(Prismatic source, Sprite[] sprites) {
		if (sprites != null) {
			// Both bodies' indices must lie inside the array.
			bodyA = sprites[source.bodyA.index];
			bodyB = sprites[source.bodyB.index];
		} else {
			bodyA = source.bodyA;
			bodyB = source.bodyB;
		}
		anchorA = new FixedVector(source.anchorA);
		anchorB = new FixedVector(source.anchorB);
		axis = new FixedVector(source.axis);
		angle = source.angle;
		sideImpulse = source.sideImpulse;
		turnImpulse = source.turnImpulse;
		// User state is copied only when there is some; otherwise the copy keeps null.
		if (source.userState != null) {
			userState = source.userState.copy();
		}
	}

	public final Controller remap(Sprite[] sprites) {
		return new Prismatic(this, sprites);
	}

	/**
	 * Layout: body index bytes of bodyA and bodyB, then the anchor on bodyA and the anchor on
	 * bodyB, each in its body's frame, and the axis in bodyA's frame, as vectors. Formats above
	 * 1792 add one extension.
	 */
	public static Prismatic read(PhysResource reader, Vector bodies, ReadContext context) {
		Prismatic prismatic = new Prismatic();
		prismatic.bodyA = (Sprite)bodies.elementAt(reader.readByte());
		prismatic.bodyB = (Sprite)bodies.elementAt(reader.readByte());
		prismatic.anchorA = reader.readVector();
		prismatic.anchorB = reader.readVector();
		prismatic.axis = reader.readVector();
		// The axis is normalised once, at read time. step turns the stored axis and never
		// normalises it again.
		prismatic.axis.normalize();
		// The kept angle comes from the bodies' angles at read time, so both bodies must already
		// be placed.
		prismatic.angle = prismatic.bodyB.angle - prismatic.bodyA.angle;
		if (reader.getVersion() > 1792) {
			reader.beginExtension();
			// Without a context the extension is still begun, but userState stays null.
			if (context != null) {
				prismatic.userState = context.derive();
			}
		}
		return prismatic;
	}

	/**
	 * Readies the step: the axis, arms, effective mass and the pull against drift, then applies
	 * the last step's impulses.
	 */
	public final void step() {
		// The normal is the axis turned with bodyA, then made perpendicular.
		bodyA.getRotation().rotate(axis, normal);
		normal.makePerpendicular();
		bodyB.getRotation().rotate(anchorB, armB);
		bodyA.getRotation().rotate(anchorA, scratch);
		// armA reaches bodyB's anchor, so that bodyA's turning carries the axis along.
		armA.x = bodyB.position.x + armB.x - bodyA.position.x;
		armA.y = bodyB.position.y + armB.y - bodyA.position.y;
		// Offset of bodyB's anchor from bodyA's anchor, taken along the normal: this is the drift
		// off the axis.
		long side = ((long)(armA.x - scratch.x) * normal.x + (long)(armA.y - scratch.y) * normal.y) >> 12;
		// Lever arms of each body about the normal; they weight each body's inverse inertia in the
		// effective mass.
		long crossA = ((long)armA.x * normal.y - (long)armA.y * normal.x) >> 12;
		long crossB = ((long)armB.x * normal.y - (long)armB.y * normal.x) >> 12;
		long massA = bodyA.getInverseMass();
		long massB = bodyB.getInverseMass();
		long spinA = bodyA.getInverseInertia();
		long spinB = bodyB.getInverseInertia();
		k11 = massA + massB + ((crossA * crossA >> 12) * spinA >> 12) + ((crossB * crossB >> 12) * spinB >> 12);
		k12 = (crossA * spinA + crossB * spinB) >> 12;
		k22 = spinA + spinB;
		// The determinant is zero when neither body can move or turn; reset then does nothing this
		// step.
		determinant = (k11 * k22 - k12 * k12) >> 24;
		// The angle drifts by bodyB's angle less bodyA's, taken the short way round.
		int turn = Trig.wrapAngle(bodyB.angle - bodyA.angle - angle);
		// wrapAngle gives 0 up to a full turn. Past half a turn the drift is taken as negative, so
		// a drift just under a full turn is pulled back as a small turn the other way.
		if (turn > Trig.FULL_TURN >> 1) {
			turn -= Trig.FULL_TURN;
		}
		// 4096 * 4096 / 5 = 3355443. Divided by timeStep, this is the rate that closes a fifth of
		// the drift in one step.
		long rate = 4096 * 4096 / 5 / ContactPool.timeStep;
		sideBias = side * rate >> 12;
		// The angle is in 24-bit radians; shifting by 12 first brings it to the 12-bit radians the
		// bias is kept in.
		turnBias = ((long)turn >> 12) * rate >> 12;
		// Warm start: the last step's impulses go in before any iteration.
		apply(sideImpulse, turnImpulse);
	}

	/**
	 * One velocity iteration: the impulses that stop bodyB's anchor leaving the axis and the
	 * bodies turning against each other.
	 */
	public final void reset() {
		if (determinant == 0) {
			return;
		}
		bodyA.velocityAt(armA, velocityA);
		bodyB.velocityAt(armB, velocityB);
		long side = -((((long)(velocityB.x - velocityA.x) * normal.x + (long)(velocityB.y - velocityA.y) * normal.y) >> 12) + sideBias);
		// Turning is counted the way Rotation turns, against spin.
		long turn = -(((long)bodyA.spin - bodyB.spin >> 12) + turnBias);
		// Solves the 2x2 system K * impulse = (side, turn) by Cramer's rule. The determinant
		// already carries the 2^24 scale.
		int sideStep = (int)((k22 * side - k12 * turn) / determinant);
		int turnStep = (int)((k11 * turn - k12 * side) / determinant);
		sideImpulse += sideStep;
		turnImpulse += turnStep;
		apply(sideStep, turnStep);
	}

	private void apply(int sideStep, int turnStep) {
		scratch.set(normal);
		scratch.scale((long)sideStep);
		bodyB.applyImpulse(scratch, armB);
		// bodyA takes both impulses reversed, so the pair's momentum is unchanged.
		bodyA.applyOppositeImpulse(scratch, armA);
		bodyB.applyAngularImpulse(turnStep);
		bodyA.applyAngularImpulse(-turnStep);
	}

	public final boolean accepts(Sprite other) {
		return other.sharesIndex(bodyA) || other.sharesIndex(bodyB);
	}
}
