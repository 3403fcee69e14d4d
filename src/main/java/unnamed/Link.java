package unnamed;

/**
 * The world's landscape: fixed line segments, each with a value telling which side collides (1:
 * the side that makePerpendicular of end - start points to, 2: the other side, 0: both). Its
 * contacts have the immovable body getOther() on the landscape's side, with the segment's index as
 * that side's feature.
 */
public final class Link {

	int segmentCount;

	FixedVector[] segmentStarts = new FixedVector[0];

	FixedVector[] segmentEnds = new FixedVector[0];

	short[] segmentValues = new short[0];

	/**
	 * Stands for the landscape in its contacts: a frozen one-vertex body at the origin. Its shape
	 * does not bounce and has the most friction, so a contact takes the other body's values.
	 */
	private Sprite other;

	/**
	 * The contacts found with the landscape; kept[i] tells that contacts[i] was met this frame.
	 */
	private Contact[] contacts = new Contact[16];

	private boolean[] kept = new boolean[16];

	private int contactCount;

	public Link() {
		Polygon point = Polygon.createPoint(0);
		point.friction = Integer.MAX_VALUE;
		other = new Sprite(0, 0, point, false);
	}

	/**
	 * Copies the segments, not the contacts.
	 */
	public Link(Link source) {
		this();
		for (int i = 0; i < source.segmentCount; ++i) {
			addSegment(new FixedVector(source.segmentStarts[i]), new FixedVector(source.segmentEnds[i]), source.segmentValues[i]);
		}
	}

	/**
	 * Layout: the segment count as a short, then for each segment its start and end vectors and
	 * its value as a short. Formats above 1792 add one extension after the segments.
	 */
	public static Link read(PhysResource reader) {
		Link link = new Link();
		int count = reader.readShort();
		for (int i = 0; i < count; ++i) {
			FixedVector start = reader.readVector();
			FixedVector end = reader.readVector();
			link.addSegment(start, end, (short)reader.readShort());
		}
		if (reader.getVersion() > 1792) {
			reader.beginExtension();
		}
		return link;
	}

	final void addSegment(FixedVector start, FixedVector end, short value) {
		// All three arrays grow from the same count, so index i names the same segment in each.
		segmentStarts = ContactPool.growVectors(segmentStarts, segmentCount);
		segmentEnds = ContactPool.growVectors(segmentEnds, segmentCount);
		segmentValues = ContactPool.growShorts(segmentValues, segmentCount);
		segmentStarts[segmentCount] = start;
		segmentEnds[segmentCount] = end;
		segmentValues[segmentCount] = value;
		++segmentCount;
	}

	final void beginFrame() {
		// Every contact starts the frame unmet; addContact marks those found again, and endFrame
		// drops the rest.
		for (int i = 0; i < contactCount; ++i) {
			kept[i] = false;
		}
	}

	/**
	 * Collides an active body, part by part for a CompoundShape, with each segment whose box meets
	 * the body's, and adds the contacts found to the pool's manifolds. A contact that
	 * applySegments ignored stays ignored until the body is clear of its segment on the side that
	 * collides.
	 */
	final void collideBody(ContactPool pool, Sprite body) {
		if (!body.active || !body.interactive) {
			return;
		}
		int parts = body.shape instanceof CompoundShape ? ((CompoundShape)body.shape).getPartCount() : 1;
		for (int side = 0; side < segmentCount; ++side) {
			FixedVector start = segmentStarts[side];
			FixedVector end = segmentEnds[side];
			// Skips segments whose box lies wholly left, right, above or below the body's bounds.
			if (Math.max(start.x, end.x) < body.minX || Math.min(start.x, end.x) > body.maxX || Math.max(start.y, end.y) < body.minY || Math.min(start.y, end.y) > body.maxY) {
				continue;
			}
			for (int part = 0; part < parts; ++part) {
				Contact existing = findContact(body, part, side);
				if (existing != null && existing.ignored) {
					if (!isClear(body, part, side)) {
						// Still passing through: kept, and out of the free list while kept.
						existing.claim();
						addContact(existing);
						continue;
					}
					// Clear of the segment: from here the pair is collided and solved as usual.
					existing.ignored = false;
				}
				Contact contact;
				if (body.shape instanceof CompoundShape) {
					contact = ContactSolver.collideIndexedWithEdge(body, part, this, side);
				} else {
					contact = ContactSolver.collideWithEdge(body, this, side);
				}
				if (contact != null) {
					// A contact made from two vertices does not know the segment, so it is told here.
					if (contact.bodyA == other) {
						contact.featureA = side;
						contact.featureB = part;
					} else {
						contact.featureA = part;
						contact.featureB = side;
					}
					addContact(contact);
					// Grown from the current count before the write at that index.
					pool.manifolds = ContactPool.growManifolds(pool.manifolds, pool.contactCount);
					pool.manifolds[pool.contactCount++] = contact;
				}
			}
		}
	}

	/**
	 * True when the body's part lies wholly on the colliding side of the segment's line, with a
	 * pixel to spare.
	 */
	private boolean isClear(Sprite body, int part, int side) {
		FixedVector start = segmentStarts[side];
		FixedVector end = segmentEnds[side];
		Polygon shape = body.shape instanceof CompoundShape ? ((CompoundShape)body.shape).shapes[part] : body.shape;
		long dx = end.x - start.x;
		long dy = end.y - start.y;
		// Same fixed units as the coordinates, so the cross product divided by it is a distance in
		// those units.
		long length = (long)Math.sqrt((double)(dx * dx + dy * dy));
		// A zero-length segment has no line to measure from and always counts as clear.
		if (length == 0) {
			return true;
		}
		// Distance from the line towards where makePerpendicular of end - start points.
		long distance = (dx * (body.position.y - start.y) - dy * (body.position.x - start.x)) / length;
		if (segmentValues[side] == 2) {
			distance = -distance;
		}
		// 4096 adds one pixel of margin beyond the part's bounding radius.
		return distance > shape.boundingRadius + 4096;
	}

	/**
	 * Drops the contacts not met this frame, and frees the landscape body's list of contacts as
	 * the pool does for its bodies.
	 */
	final void endFrame() {
		int count = 0;
		for (int i = 0; i < contactCount; ++i) {
			if (kept[i]) {
				// Compacts the met contacts in their order; the slots left behind are nulled
				// below.
				contacts[count] = contacts[i];
				kept[count++] = true;
			}
		}
		for (int i = count; i < contactCount; ++i) {
			contacts[i] = null;
		}
		contactCount = count;
		other.releaseContacts();
	}

	/**
	 * Stops the particles that crossed a segment from a side that collides within this step.
	 */
	final void collideParticles(ParticleSystem particles) {
		for (int i = 0; i < particles.count; ++i) {
			// Particles with no lifetime left are not collided.
			if (particles.lifetime[i] <= 0) {
				continue;
			}
			for (int side = 0; side < segmentCount; ++side) {
				FixedVector start = segmentStarts[side];
				FixedVector end = segmentEnds[side];
				int x = particles.posX[i];
				int y = particles.posY[i];
				int oldX = particles.prevX[i];
				int oldY = particles.prevY[i];
				// Skips segments whose box misses the box of the particle's move this step.
				if (Math.max(start.x, end.x) < Math.min(x, oldX) || Math.min(start.x, end.x) > Math.max(x, oldX) || Math.max(start.y, end.y) < Math.min(y, oldY) || Math.min(start.y, end.y) > Math.max(y, oldY)) {
					continue;
				}
				FixedVector axis = ContactSolver.findSeparatingAxis(this, side, x, y, oldX, oldY);
				if (axis == null) {
					continue;
				}
				// The axis points from the line to where the particle is now, so the particle
				// came from the side it points away from.
				long ahead = (long)axis.y * (end.x - start.x) - (long)axis.x * (end.y - start.y);
				int value = segmentValues[side];
				// Value 0 stops a crossing from either side. Values 1 and 2 stop only a particle
				// that came from their colliding side.
				if (value == 0 || value == 1 && ahead < 0 || value == 2 && ahead > 0) {
					particles.resolveConstraint(axis, i);
				}
			}
		}
	}

	final Contact findContact(Sprite body, int part, int side) {
		for (int i = 0; i < contactCount; ++i) {
			Contact contact = contacts[i];
			// The landscape body may be on either side of a contact, so both orders are matched.
			if (contact.bodyA == other && contact.featureA == side && contact.bodyB == body && contact.featureB == part || contact.bodyB == other && contact.featureB == side && contact.bodyA == body && contact.featureA == part) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * Keeps a contact with the landscape as met this frame; null is passed over.
	 */
	final void addContact(Contact contact) {
		if (contact == null) {
			return;
		}
		// A contact already listed is only marked met, so one found twice in a frame is listed
		// once.
		for (int i = 0; i < contactCount; ++i) {
			if (contacts[i] == contact) {
				kept[i] = true;
				return;
			}
		}
		if (contactCount == contacts.length) {
			// Grows by 16 slots, keeping contacts and kept the same length.
			Contact[] grown = new Contact[contactCount + 16];
			boolean[] grownKept = new boolean[contactCount + 16];
			System.arraycopy(contacts, 0, grown, 0, contactCount);
			System.arraycopy(kept, 0, grownKept, 0, contactCount);
			contacts = grown;
			kept = grownKept;
		}
		contacts[contactCount] = contact;
		kept[contactCount++] = true;
	}

	final Sprite getOther() {
		return other;
	}
}
