/*
 * Bodies are created from unit coordinates, copied, or read from a stream, then driven each step.
 * Forces and impulses change velocity and spin, either directly or as pending values that settle
 * applies. advance integrates position and angle over dt, and computeBounds builds a box covering
 * the body now and after dt. World-space vertices and edge normals are cached and rebuilt lazily.
 * setAngle drops both caches, and advance and settle reach them only through setAngle. Contacts
 * live in a fixed array and go back to ContactPool's shared list through releaseContacts.
 */
package unnamed;

import java.util.Vector;

// Simulated body for one renderable/collidable object: holds position, angle, velocity, spin and motion gating,
// keeps up to eight contacts, and caches bounding/world-space geometry for fast checks.
public final class Sprite {

	protected FixedVector position;

	protected FixedVector velocity;

	/**
	 * Velocity change gathered by the accumulate methods. settle moves the position by it once and
	 * then clears it, and it is never merged into velocity.
	 */
	private FixedVector pendingVelocity;

	protected int angle;

	protected int spin;

	private int pendingSpin;

	private Rotation rotation;

	/**
	 * When false, impulses change only velocity and leave spin unchanged.
	 */
	private boolean spinEnabled;

	boolean active;

	boolean interactive;

	boolean drawable;

	protected Polygon shape;

	/**
	 * World-space vertices, valid only while transformValid is true.
	 */
	private FixedVector cachedPoints[];

	/**
	 * For each vertex, the offset from its current world position to its predicted position after
	 * dt. For a one-vertex shape it holds the displacement over dt.
	 */
	FixedVector outlinePoints[];

	private boolean transformValid;

	private FixedVector edgeNormals[];

	private boolean normalsValid;

	/**
	 * World-space bounding box written by computeBounds.
	 */
	int minX;

	int maxX;

	int minY;

	int maxY;

	int layer;

	private int contactCount;

	/**
	 * Holds at most eight contacts, and addContact drops any beyond that.
	 */
	private Contact contacts[];

	private boolean frozen;

	/**
	 * -1 until assigned, so sharesIndex never matches an unassigned sprite. Remap code uses it to
	 * pick the matching entry of a new sprite array.
	 */
	protected int index;

	private Extension extension;

	private static FixedVector scratch = new FixedVector();

	private static Rotation scratchRotation = new Rotation();

	/**
	 * x and y are whole units shifted into 12-bit fixed point, so x = 3 gives 12288. An immovable
	 * body is both inactive and frozen, so it reports zero inverse mass.
	 */
	public Sprite(int x, int y, Polygon shape, boolean movable) {
		this();
		position = new FixedVector(x << 12, y << 12);
		this.shape = shape;
		initArrays();
		active = movable;
		this.frozen = !movable;
	}

	private Sprite(Sprite source) {
		this();
		shape = source.shape;
		initArrays();
		position = new FixedVector(source.position);
		velocity = new FixedVector(source.velocity);
		// setAngle clears frozen, which is why frozen is copied from the source only afterwards.
		setAngle(source.angle);
		spin = source.spin;
		layer = source.layer;
		active = source.active;
		spinEnabled = source.spinEnabled;
		drawable = source.drawable;
		interactive = source.interactive;
		frozen = source.frozen;
		if (source.extension != null) {
			extension = source.extension.copy();
		}
	}

	private Sprite() {
		position = new FixedVector();
		velocity = new FixedVector();
		pendingVelocity = new FixedVector();
		angle = 0;
		spin = 0;
		pendingSpin = 0;
		rotation = Rotation.fromAngle(0);
		spinEnabled = true;
		active = true;
		interactive = true;
		drawable = true;
		transformValid = false;
		normalsValid = false;
		minX = maxX = minY = maxY = layer = 0;
		contactCount = 0;
		contacts = new Contact[8];
		frozen = false;
		index = -1;
		extension = null;
	}

	public final Sprite copy() {
		return new Sprite(this);
	}

	public static Sprite read(PhysResource reader, Vector shapes, Extension extension) {
		Sprite s = new Sprite();
		// Streams below version 1280 carry a leading int that is skipped.
		if (reader.getVersion() < 1280) {
			reader.readInt();
		}
		s.position = reader.readVector();
		s.velocity = reader.readVector();
		s.setAngle(reader.readAngle());
		s.spin = reader.readAngle();
		s.shape = (Polygon)shapes.elementAt(reader.readByte());
		// Flag bits: 1 sets active, 2 enables spin, 4 set means not interactive and 8 set means
		// not drawable. For example, flags 5 gives active, no spin, not interactive and drawable.
		int flags = reader.readByte();
		s.active = (flags & 1) != 0;
		s.spinEnabled = (flags & 2) != 0;
		s.interactive = (flags & 4) == 0;
		s.drawable = (flags & 8) == 0;
		s.layer = reader.readShort();
		if (reader.getVersion() > 1536) {
			reader.beginExtension();
			if (extension != null) {
				s.extension = extension.newInstance();
			}
		}
		// The arrays are sized from the shape, so this call must come after the shape is read.
		s.initArrays();
		return s;
	}

	public final boolean sharesIndex(Sprite other) {
		if (other.index == index && index != -1) {
			return true;
		}
		return false;
	}

	private void initArrays() {
		cachedPoints = new FixedVector[shape.vertices.length];
		outlinePoints = new FixedVector[shape.vertices.length];
		for (int i = 0; i < cachedPoints.length; i++) {
			cachedPoints[i] = new FixedVector();
			outlinePoints[i] = new FixedVector();
		}

		// edgeIndices holds index pairs, so there is one normal per pair. getEdgeNormals stops early
		// at a negative start index.
		edgeNormals = new FixedVector[shape.axisIndexCount / 2];
		for (int i = 0; i < edgeNormals.length; i++) {
			edgeNormals[i] = new FixedVector();
		}

		transformValid = false;
		normalsValid = false;
	}

	public final boolean isInteractive() {
		return interactive;
	}

	public final void disableInteractive(boolean value) {
		interactive = false;
	}

	/**
	 * Inactive bodies report zero inverse mass and inverse inertia, so anything scaled by these
	 * values leaves them unchanged.
	 */
	public final long getInverseMass() {
		if (active) {
			return shape.inverseMass;
		}
		return 0L;
	}

	public final long getInverseInertia() {
		if (active) {
			return shape.inverseInertia;
		}
		return 0L;
	}

	/**
	 * Drops both caches and recomputes the bounds over one pool time step.
	 */
	public final void reset() {
		transformValid = false;
		normalsValid = false;
		computeBounds(ContactPool.timeStep);
	}

	public final FixedVector toWorld(FixedVector point) {
		FixedVector p = rotation.rotated(point);
		p.x += position.x;
		p.y += position.y;
		return p;
	}

	public final void toWorldInto(FixedVector point, FixedVector out) {
		rotation.rotate(point, out);
		out.x += position.x;
		out.y += position.y;
	}

	/**
	 * Point velocity is the perpendicular of the offset scaled by spin, plus the linear velocity.
	 */
	public final void velocityAt(FixedVector point, FixedVector out) {
		out.x = point.x;
		out.y = point.y;
		out.perpScale((long)spin);
		out.x += velocity.x;
		out.y += velocity.y;
	}
	
	protected final void pendingVelocityAt(FixedVector point, FixedVector out) {
		out.x = point.x;
		out.y = point.y;
		out.perpScale((long)pendingSpin);
		out.x += pendingVelocity.x;
		out.y += pendingVelocity.y;
	}

	public final Polygon getShape() {
		return shape;
	}

	public final FixedVector[] getPoints() {
		if (!transformValid) {
			shape.transform(position, rotation, cachedPoints);
			transformValid = true;
		}
		return cachedPoints;
	}

	/**
	 * Normals come from the cached points, so the transform is refreshed first. Each normal is the
	 * normalized perpendicular of the difference between one vertex pair.
	 */
	public final FixedVector[] getEdgeNormals() {
		if (!normalsValid) {
			if (!transformValid) {
				getPoints();
			}
			for (int i = 0; i < edgeNormals.length && shape.axisIndices[(i << 1)] >= 0; i++) {
				edgeNormals[i].setDifference(cachedPoints[shape.axisIndices[(i << 1)]], cachedPoints[shape.axisIndices[(i << 1) + 1]]);
				edgeNormals[i].makePerpendicular();
				edgeNormals[i].normalize();
			}

			normalsValid = true;
		}
		return edgeNormals;
	}

	public final Rotation getRotation() {
		return rotation;
	}

	public final FixedVector getPosition() {
		return position;
	}

	/**
	 * Every angle change also unfreezes the body.
	 */
	public final void setAngle(int angleValue) {
		angle = Trig.wrapAngle(angleValue);
		rotation.setAngle(angle);
		transformValid = false;
		normalsValid = false;
		frozen = false;
	}

	/**
	 * The acceleration is scaled by ContactPool.timeStep and ignored for inactive or frozen bodies.
	 */
	public final void accelerate(FixedVector vec) {
		if (!active || frozen) {
			return;
		} else {
			velocity.addScaled(vec, ContactPool.timeStep);
			return;
		}
	}

	/**
	 * Applies an impulse at the centre, changing velocity only and never spin.
	 */
	public final void nudge(FixedVector vec) {
		if (!active || frozen) {
			return;
		} else {
			velocity.x += (int)(shape.inverseMass * vec.x >> 24);
			velocity.y += (int)(shape.inverseMass * vec.y >> 24);
			return;
		}
	}

	/**
	 * The impulse is scaled by inverseInertia with 12 bits dropped, and positive values reduce
	 * spin.
	 */
	public final void applyAngularImpulse(int vec) {
		if (!active || !spinEnabled || frozen) {
			return;
		} else {
			spin -= (int)(shape.inverseInertia * vec >> 12);
			return;
		}
	}

	/**
	 * Angle decreases by spin times dt with 12 bits dropped, so spin 4096 with dt 2048 lowers the
	 * angle by 2048.
	 */
	public final void advance(int dt) {
		if (!active || frozen) {
			return;
		} else {
			position.addScaled(velocity, dt);
			setAngle(angle - (int)((long)spin * dt >> 12));
			return;
		}
	}

	/**
	 * Applies the pending velocity and spin over dt and then clears them, so each pending impulse
	 * acts in one settle only.
	 */
	public final void settle(int dt) {
		if (!active || frozen) {
			return;
		}

		scratch.x = pendingVelocity.x;
		scratch.y = pendingVelocity.y;
		scratch.scale((long)dt);
		position.x += scratch.x;
		position.y += scratch.y;
		setAngle(angle - (int)((long)pendingSpin * dt >> 12));
		pendingSpin = 0;
		pendingVelocity.set(0, 0);
	}

	/**
	 * Seeds the box with vertex 0, then extends it with each sub-shape. Compound shapes use
	 * vertexStart to find their vertices in the shared arrays.
	 */
	protected final void computeBounds(int dt) {
		FixedVector points[] = getPoints();
		maxX = points[0].x;
		minX = points[0].x;
		maxY = points[0].y;
		minY = points[0].y;
		if (shape instanceof CompoundShape) {
			CompoundShape cs = (CompoundShape)shape;
			for (int i = 0; i < cs.shapes.length; i++) {
				extendBounds(cs.shapes[i], cs.vertexStart[i], dt);
			}

		} else {
			extendBounds(shape, 0, dt);
		}
	}

	private final void extendBounds(Polygon polygon, int offsetIndex, int dt) {
		FixedVector points[] = getPoints();
		if (polygon.vertices.length > 1) {
			// The predicted pose after dt is the angle minus spin times dt and the position plus
			// velocity times dt.
			int r = Trig.wrapAngle(angle - (int)((long)spin * dt >> 12));
			scratchRotation.setAngle(r);
			FixedVector shapePoints[] = polygon.vertices;
			scratch.x = position.x;
			scratch.y = position.y;
			scratch.addScaled(velocity, dt);
			for (int i = 0; i < polygon.vertices.length; i++) {
				scratchRotation.rotate(shapePoints[i], outlinePoints[offsetIndex + i]);
				outlinePoints[offsetIndex + i].x += scratch.x;
				outlinePoints[offsetIndex + i].y += scratch.y;
				// Subtracting the current point leaves each outline entry as the vertex's
				// displacement over dt.
				outlinePoints[offsetIndex + i].subtract(points[offsetIndex + i]);
			}

			// The box covers both the current and the predicted vertices, so it spans the whole
			// motion over dt.
			for (int i = offsetIndex; i < offsetIndex + polygon.vertices.length; i++) {
				if (minX > points[i].x) {
					minX = points[i].x;
				}
				if (maxX < points[i].x) {
					maxX = points[i].x;
				}
				if (minY > points[i].y) {
					minY = points[i].y;
				}
				if (maxY < points[i].y) {
					maxY = points[i].y;
				}
				if (minX > points[i].x + outlinePoints[i].x) {
					minX = points[i].x + outlinePoints[i].x;
				}
				if (maxX < points[i].x + outlinePoints[i].x) {
					maxX = points[i].x + outlinePoints[i].x;
				}
				if (minY > points[i].y + outlinePoints[i].y) {
					minY = points[i].y + outlinePoints[i].y;
				}
				if (maxY < points[i].y + outlinePoints[i].y) {
					maxY = points[i].y + outlinePoints[i].y;
				}
			}

		} else {
			// One-vertex shapes are treated as circles of radius polygon.boundingRadius, and the box is
			// widened by the circle's movement over dt.
			int x = (int)((long)velocity.x * dt >> 12);
			int y = (int)((long)velocity.y * dt >> 12);
			if (minX > position.x - polygon.boundingRadius) {
				minX = position.x - polygon.boundingRadius;
			}
			if (maxX < position.x + polygon.boundingRadius) {
				maxX = position.x + polygon.boundingRadius;
			}
			if (minY > position.y - polygon.boundingRadius) {
				minY = position.y - polygon.boundingRadius;
			}
			if (maxY < position.y + polygon.boundingRadius) {
				maxY = position.y + polygon.boundingRadius;
			}
			if (minX > position.x - polygon.boundingRadius + x) {
				minX = position.x - polygon.boundingRadius + x;
			}
			if (maxX < position.x + polygon.boundingRadius + x) {
				maxX = position.x + polygon.boundingRadius + x;
			}
			if (minY > position.y - polygon.boundingRadius + y) {
				minY = position.y - polygon.boundingRadius + y;
			}
			if (maxY < position.y + polygon.boundingRadius + y) {
				maxY = position.y + polygon.boundingRadius + y;
			}
			// Stores the displacement in the shape's single outline slot, matching what the
			// polygon branch stores per vertex.
			outlinePoints[offsetIndex].x = velocity.x;
			outlinePoints[offsetIndex].y = velocity.y;
			outlinePoints[offsetIndex].scale((long)dt);
		}
	}

	/**
	 * Factors below 4096 damp, and 4096 or above leaves the value unchanged, so this never speeds
	 * a body up. For example, 2048 halves spin.
	 */
	protected final void scale(int linearFactor, int angularFactor) {
		if (linearFactor < 4096) {
			velocity.scale((long)linearFactor);
		}
		if (angularFactor < 4096) {
			spin = (int)((long)spin * angularFactor >> 12);
		}
	}

	/**
	 * Each contact not yet pooled goes back to the shared list while room remains, and the pooled
	 * flag keeps a contact from being added twice. Every slot is cleared either way.
	 */
	protected final void releaseContacts() {
		for (int i = 0; i < contactCount; i++) {
			if (!contacts[i].pooled && ContactPool.sharedManifoldCount < ContactPool.sharedManifolds.length) {
				ContactPool.sharedManifolds[ContactPool.sharedManifoldCount++] = contacts[i];
				contacts[i].pooled = true;
			}
			contacts[i] = null;
		}

		contactCount = 0;
	}

	protected final void addContact(Contact c) {
		if (contactCount < 8) {
			contacts[contactCount] = c;
			contactCount++;
		}
	}

	/**
	 * The scan stops at the first null slot, which relies on contacts being filled from index 0 as
	 * addContact does.
	 */
	protected final Contact findContactWith(Sprite other) {
		for (int i = 0; i < contacts.length && contacts[i] != null; i++) {
			if (contacts[i].bodyB == other || contacts[i].bodyA == other) {
				return contacts[i];
			}
		}
		return null;
	}

	/**
	 * Matches a contact in either orientation, since this body's feature may be stored as A or as
	 * B.
	 */
	protected final Contact findContact(int thisIndex, Sprite other, int otherIndex) {
		for (int i = 0; i < contacts.length && contacts[i] != null; i++) {
			if (contacts[i].bodyB == other && contacts[i].featureB == otherIndex && contacts[i].featureA == thisIndex || contacts[i].bodyA == other && contacts[i].featureA == otherIndex && contacts[i].featureB == thisIndex) {
				return contacts[i];
			}
		}

		return null;
	}

	public final void setActive(boolean value) {
		active = value;
	}

	public final void applyImpulse(FixedVector impulse, FixedVector point) {
		if (!active || frozen) {
			return;
		}
		if (spinEnabled) {
			// The 2D cross product of point and impulse gives the torque, which is turned into spin
			// change through inverseInertia. The linear shift of 24 removes two 12-bit fractions.
			spin -= (int)((((long)point.x * impulse.y - (long)point.y * impulse.x) >> 12) * shape.inverseInertia >> 12);
		}
		velocity.x += (int)(shape.inverseMass * impulse.x >> 24);
		velocity.y += (int)(shape.inverseMass * impulse.y >> 24);
	}

	final void applyOppositeImpulse(FixedVector impulse, FixedVector point) {
		if (!active || frozen) {
			return;
		}
		if (spinEnabled) {
			spin += (int)((((long)point.x * impulse.y - (long)point.y * impulse.x) >> 12) * shape.inverseInertia >> 12);
		}
		// This is applyImpulse with every sign reversed.
		velocity.x += (int)((-shape.inverseMass * impulse.x) >> 24);
		velocity.y += (int)((-shape.inverseMass * impulse.y) >> 24);
	}
	
	/**
	 * Same as applyImpulse but stored as pending, and takes effect only at settle.
	 */
	public final void accumulateImpulse(FixedVector impulse, FixedVector point) {
		if (!active || frozen) {
			return;
		}
		if (spinEnabled) {
			pendingSpin -= (int)((((long)point.x * impulse.y - (long)point.y * impulse.x) >> 12) * shape.inverseInertia >> 12);
		}
		pendingVelocity.x += (int)(shape.inverseMass * impulse.x >> 24);
		pendingVelocity.y += (int)(shape.inverseMass * impulse.y >> 24);
	}
	
	/**
	 * Pending counterpart of applyOppositeImpulse, applied later by settle.
	 */
	final void accumulateOppositeImpulse(FixedVector impulse, FixedVector point) {
		if (!active || frozen) {
			return;
		}
	
		if (spinEnabled) {
			pendingSpin += (int)((((long)point.x * impulse.y - (long)point.y * impulse.x) >> 12) * shape.inverseInertia >> 12);
		}
		
		pendingVelocity.x += (int)((-shape.inverseMass * impulse.x) >> 24);
		pendingVelocity.y += (int)((-shape.inverseMass * impulse.y) >> 24);
	}
}
