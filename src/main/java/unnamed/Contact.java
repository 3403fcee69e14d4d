package unnamed;

/**
 * A contact between two bodies at one or two points, solved by impulses. The normal points from
 * bodyB to bodyA, so bodyA is pushed along it and bodyB against it. A point's depth is how far the
 * bodies overlap there; a negative depth is a gap they may close within the step but no more.
 * Friction is the smaller of the two shapes' values, bounce the larger.
 */
public final class Contact {

	/**
	 * Closing speeds below this (32 pixels a second) do not bounce, so resting bodies stay put.
	 */
	private static final int BOUNCE_SPEED = 32 << 12;

	/**
	 * Overlap left alone by the position pass (1/8 pixel), so touching bodies keep touching.
	 */
	private static final int SLOP = 512;

	/**
	 * Share of the overlap the position pass removes in one step (1/2).
	 */
	private static final int CORRECTION = 2048;

	Sprite bodyA;

	Sprite bodyB;

	int featureA;

	int featureB;

	/**
	 * True while the contact lies in the shared free list ContactPool.sharedManifolds.
	 */
	boolean pooled;

	/**
	 * An ignored contact is not solved, and while it is found again its pair is not collided.
	 */
	boolean ignored;

	/**
	 * Set by sortContacts once the contact has its place in the order.
	 */
	boolean marked;

	private FixedVector normal = new FixedVector();

	private int pointCount;

	private FixedVector[] points = { new FixedVector(), new FixedVector() };

	private int[] depths = new int[2];

	private FixedVector[] armsA = { new FixedVector(), new FixedVector() };

	private FixedVector[] armsB = { new FixedVector(), new FixedVector() };

	/**
	 * Accumulated impulses; clear keeps them, so the next frame starts from them.
	 */
	private int[] normalImpulses = new int[2];

	private int[] tangentImpulses = new int[2];

	/**
	 * 24-bit inverse effective masses along the normal and the tangent.
	 */
	private long[] normalMasses = new long[2];

	private long[] tangentMasses = new long[2];

	private int[] targets = new int[2];

	private int[] positionTargets = new int[2];

	private int[] positionImpulses = new int[2];

	private int friction;

	private int restitution;

	private static FixedVector tangent = new FixedVector();

	private static FixedVector velocityA = new FixedVector();

	private static FixedVector velocityB = new FixedVector();

	private static FixedVector impulse = new FixedVector();

	public Contact(FixedVector normal, Sprite a, int partA, Sprite b, int partB) {
		init(normal, a, partA, b, partB);
	}

	/**
	 * A contact between a vertex of a and a vertex of b, whose normal runs along the line between
	 * them, turned to point from pointB towards a's position. The vertices overlap by their
	 * distance when that turns it against the line from pointB to pointA, and lie that far apart
	 * otherwise. b's position is not used, as b may be the landscape.
	 */
	public Contact(FixedVector pointA, FixedVector pointB, Sprite a, Sprite b) {
		FixedVector line = new FixedVector(pointA);
		line.subtract(pointB);
		int distance = line.length();
		// Coinciding vertices give the line no direction, so a's position gives it one; the depth
		// is then zero.
		if (distance == 0) {
			line.setDifference(a.position, pointB);
		}
		line.normalize();
		int depth = -distance;
		// A negative dot product means the line points away from a. It is flipped, and the
		// distance counts as overlap instead of gap.
		if ((long)line.x * (a.position.x - pointB.x) + (long)line.y * (a.position.y - pointB.y) < 0) {
			line.scale(-1);
			depth = distance;
		}
		init(line, a, 0, b, 0);
		addPoint(pointA, depth, true);
	}

	final void init(FixedVector normal, Sprite a, int partA, Sprite b, int partB) {
		this.normal.set(normal);
		bodyA = a;
		featureA = partA;
		bodyB = b;
		featureB = partB;
		friction = Math.min(a.shape.friction, b.shape.friction);
		restitution = Math.max(a.shape.restitution, b.shape.restitution);
	}

	/**
	 * Readies a contact taken from the shared free list: nothing of its last use is kept.
	 */
	final void reset() {
		pooled = false;
		ignored = false;
		marked = false;
		pointCount = 0;
		// Unlike clear, this drops the impulses, so a reused contact does not warm-start from
		// another pair.
		for (int i = 0; i < 2; ++i) {
			normalImpulses[i] = 0;
			tangentImpulses[i] = 0;
		}
	}

	/**
	 * Readies a contact found again for its pair: the points go, the impulses stay for the warm
	 * start.
	 */
	final void clear() {
		pointCount = 0;
	}

	/**
	 * Takes a contact that is in use out of the shared free list, if it is there, so that it is
	 * not handed out to another pair.
	 */
	final void claim() {
		if (pooled) {
			for (int i = 0; i < ContactPool.sharedManifoldCount; ++i) {
				if (ContactPool.sharedManifolds[i] == this) {
					// Removes by moving the last entry into the hole, so the free list's order is
					// not kept.
					ContactPool.sharedManifolds[i] = ContactPool.sharedManifolds[--ContactPool.sharedManifoldCount];
					// Nulls the vacated slot, so the free list holds no second reference.
					ContactPool.sharedManifolds[ContactPool.sharedManifoldCount] = null;
					break;
				}
			}
			pooled = false;
		}
	}

	/**
	 * Sets the first point. onA tells that the point lies on bodyA's outline, else on bodyB's; the
	 * other body's outline lies depth further along the normal (onA) or back against it.
	 */
	final void addPoint(FixedVector point, int depth, boolean onA) {
		setPoint(0, point, depth, onA);
		pointCount = 1;
	}

	/**
	 * Sets the second point, after addPoint.
	 */
	final void addPointB(FixedVector point, int depth, boolean onA) {
		setPoint(1, point, depth, onA);
		pointCount = 2;
	}

	/**
	 * Keeps the point halfway between the two outlines, so both bodies get the same lever.
	 */
	private void setPoint(int i, FixedVector point, int depth, boolean onA) {
		points[i].set(point);
		// For example, depth 4096 on bodyA moves the point 2048 along the normal, halfway to
		// bodyB's outline.
		points[i].addScaled(normal, (onA ? depth : -depth) >> 1);
		depths[i] = depth;
	}

	/**
	 * Readies the velocity pass: levers, effective masses and the normal speed each point must
	 * reach, then applies the impulses kept from the last frame.
	 */
	final void prepare() {
		if (ignored) {
			return;
		}
		tangent.set(normal);
		tangent.makePerpendicular();
		// With one point, the second slot's impulses are dropped, so a later second point does not
		// inherit them.
		if (pointCount < 2) {
			normalImpulses[1] = 0;
			tangentImpulses[1] = 0;
		}
		for (int i = 0; i < pointCount; ++i) {
			armsA[i].setDifference(points[i], bodyA.position);
			armsB[i].setDifference(points[i], bodyB.position);
			normalMasses[i] = inverseMass(normal, armsA[i], armsB[i]);
			tangentMasses[i] = inverseMass(tangent, armsA[i], armsB[i]);
			int speed = normalSpeed(i, normal);
			// A gap may close within the step; an overlap must not grow.
			int target = depths[i] < 0 ? (int)(((long)depths[i] << 12) / ContactPool.timeStep) : 0;
			// Bounces only on a fast approach, and only when that beats the gap allowance. For
			// example, a speed of -40 pixels a second with restitution 2048 gives a target of 20.
			if (speed < target && speed < -BOUNCE_SPEED) {
				target = Math.max(target, (int)(-(long)speed * restitution >> 12));
			}
			targets[i] = target;
			// Warm start: the totals kept from the last frame are applied before any iteration.
			push(i, normal, normalImpulses[i]);
			push(i, tangent, tangentImpulses[i]);
		}
	}

	/**
	 * One velocity iteration: friction within friction times the normal impulse, then a normal
	 * impulse that never pulls.
	 */
	final void solveVelocity() {
		if (ignored) {
			return;
		}
		tangent.set(normal);
		tangent.makePerpendicular();
		for (int i = 0; i < pointCount; ++i) {
			// A zero inverse mass means no impulse can change the speed here; skipping it also
			// avoids dividing by zero.
			if (tangentMasses[i] != 0) {
				// The bound uses the normal impulse so far, from the warm start or the previous
				// iteration.
				int limit = (int)((long)friction * normalImpulses[i] >> 12);
				int total = tangentImpulses[i] + (int)(-((long)normalSpeed(i, tangent) << 24) / tangentMasses[i]);
				// Clamping the running total, not the increment, lets a later iteration take back
				// impulse given earlier.
				total = Math.max(-limit, Math.min(total, limit));
				push(i, tangent, total - tangentImpulses[i]);
				tangentImpulses[i] = total;
			}
			if (normalMasses[i] != 0) {
				int total = normalImpulses[i] + (int)(((long)(targets[i] - normalSpeed(i, normal)) << 24) / normalMasses[i]);
				// The total never drops below zero, so the contact never pulls, though one
				// increment may be negative.
				total = Math.max(total, 0);
				push(i, normal, total - normalImpulses[i]);
				normalImpulses[i] = total;
			}
		}
	}

	/**
	 * Readies the position pass after the bodies moved by dt: the overlap left beyond SLOP becomes
	 * a pending speed that settle turns into a push.
	 */
	final void preparePosition(int dt) {
		if (ignored) {
			return;
		}
		for (int i = 0; i < pointCount; ++i) {
			// Overlap still expected after dt at the current normal speed, less SLOP. Depth 8192
			// with no speed leaves 7680.
			int depth = depths[i] - (int)((long)normalSpeed(i, normal) * dt >> 12) - SLOP;
			// Half the remaining overlap becomes a speed over dt: depth * 2048 / dt.
			positionTargets[i] = depth > 0 ? (int)(((long)depth * CORRECTION) / dt) : 0;
			positionImpulses[i] = 0;
		}
	}

	/**
	 * One position iteration through the bodies' pending motion. Answers the largest overlap that
	 * was still to be pushed away before this pass, in 12-bit pixels.
	 */
	final long solvePosition() {
		if (ignored) {
			return 0;
		}
		long left = 0;
		for (int i = 0; i < pointCount; ++i) {
			if (normalMasses[i] == 0) {
				continue;
			}
			bodyA.pendingVelocityAt(armsA[i], velocityA);
			bodyB.pendingVelocityAt(armsB[i], velocityB);
			velocityA.subtract(velocityB);
			int missing = positionTargets[i] - (int)(((long)velocityA.x * normal.x + (long)velocityA.y * normal.y) >> 12);
			// As in the velocity pass, the clamped total only ever pushes the bodies apart.
			int total = Math.max(positionImpulses[i] + (int)(((long)missing << 24) / normalMasses[i]), 0);
			impulse.set(normal);
			impulse.scale((long)(total - positionImpulses[i]));
			bodyA.accumulateImpulse(impulse, armsA[i]);
			bodyB.accumulateOppositeImpulse(impulse, armsB[i]);
			positionImpulses[i] = total;
			// missing is a speed; multiplied by the step it becomes the distance still to go.
			left = Math.max(left, (long)missing * ContactPool.timeStep >> 12);
		}
		return left;
	}

	final boolean involves(Sprite sprite) {
		return bodyA == sprite || bodyB == sprite;
	}

	/**
	 * Speed of bodyA's point i relative to bodyB's along direction, in 12-bit pixels a second.
	 */
	private int normalSpeed(int i, FixedVector direction) {
		bodyA.velocityAt(armsA[i], velocityA);
		bodyB.velocityAt(armsB[i], velocityB);
		velocityA.subtract(velocityB);
		return (int)(((long)velocityA.x * direction.x + (long)velocityA.y * direction.y) >> 12);
	}

	/**
	 * Applies amount along direction at point i: to bodyA, and against it to bodyB.
	 */
	private void push(int i, FixedVector direction, int amount) {
		if (amount != 0) {
			impulse.set(direction);
			impulse.scale((long)amount);
			bodyA.applyImpulse(impulse, armsA[i]);
			bodyB.applyOppositeImpulse(impulse, armsB[i]);
		}
	}

	/**
	 * How much one unit of impulse along direction at the levers changes the relative speed
	 * there, in 24-bit fixed point.
	 */
	private long inverseMass(FixedVector direction, FixedVector armA, FixedVector armB) {
		// 2D cross product of lever and direction. Its square times the inverse inertia is the
		// turning share of the effective mass.
		long crossA = ((long)armA.x * direction.y - (long)armA.y * direction.x) >> 12;
		long crossB = ((long)armB.x * direction.y - (long)armB.y * direction.x) >> 12;
		return bodyA.getInverseMass() + bodyB.getInverseMass() + ((crossA * crossA >> 12) * bodyA.getInverseInertia() >> 12) + ((crossB * crossB >> 12) * bodyB.getInverseInertia() >> 12);
	}

	/**
	 * Orders the contacts for the solver from the ground up: first those touching an immovable
	 * body, then layer by layer those touching a movable body of the layer before. A group that
	 * touches nothing immovable starts from its first contact. The order within a layer is kept.
	 */
	static void sortContacts(Contact[] contacts, int count) {
		int placed = 0;
		int layerStart = 0;
		boolean ground = true;
		while (placed < count) {
			int layerEnd = placed;
			for (int i = placed; i < count; ++i) {
				Contact contact = contacts[i];
				// The first pass takes contacts with an immovable body; later passes take those
				// linked to the layer placed just before.
				if (ground ? contact.bodyA.getInverseMass() == 0 || contact.bodyB.getInverseMass() == 0 : contact.touches(contacts, layerStart, placed)) {
					// Shifts the skipped contacts up by one to keep their order while the taken
					// contact moves to layerEnd.
					System.arraycopy(contacts, layerEnd, contacts, layerEnd + 1, i - layerEnd);
					contacts[layerEnd++] = contact;
					contact.marked = true;
				}
			}
			// Nothing linked to the last layer, so the next unplaced contact starts a new group.
			// This makes every pass advance.
			if (layerEnd == placed && !ground) {
				contacts[layerEnd++].marked = true;
			}
			ground = false;
			layerStart = placed;
			placed = layerEnd;
		}
	}

	/**
	 * True when this contact shares a movable body with one of contacts[from] to contacts[to - 1].
	 */
	private boolean touches(Contact[] contacts, int from, int to) {
		for (int i = from; i < to; ++i) {
			Contact other = contacts[i];
			// Immovable bodies do not link contacts, or everything on the ground would fall into
			// one layer.
			if (bodyA.getInverseMass() != 0 && other.involves(bodyA) || bodyB.getInverseMass() != 0 && other.involves(bodyB)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies the segments' sides to the landscape's contacts: a body meeting a one-sided segment
	 * from the side that does not collide gets its contact ignored, so it passes through. The
	 * landscape keeps an ignored contact while the body is near and not yet clear of the segment.
	 */
	static void applySegments(Contact[] contacts, int count, Link link) {
		Sprite landscape = link.getOther();
		for (int i = 0; i < count; ++i) {
			Contact contact = contacts[i];
			Sprite body;
			int side;
			if (contact.bodyA == landscape) {
				body = contact.bodyB;
				side = contact.featureA;
			} else if (contact.bodyB == landscape) {
				body = contact.bodyA;
				side = contact.featureB;
			} else {
				continue;
			}
			int value = link.segmentValues[side];
			if (value == 1 || value == 2) {
				boolean behind = body.position.contains(link.segmentStarts[side], link.segmentEnds[side]);
				// Value 1 ignores a body that contains reports behind the line, and value 2 one in
				// front of it. Other values never ignore.
				if (behind == (value == 1)) {
					contact.ignored = true;
				}
			}
		}
	}
}
