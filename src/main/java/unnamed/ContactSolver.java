package unnamed;

public final class ContactSolver {

	/**
	 * Scratch vectors reused by every method: scratchB and scratchC hold probe points, contact
	 * points and centroids, scratchA holds their difference, and scratchD holds an intersection
	 * offset in clipPoint. Their values mean something only within one call.
	 */
	private static FixedVector scratchA = new FixedVector();
	private static FixedVector scratchB = new FixedVector();
	private static FixedVector scratchC = new FixedVector();
	private static FixedVector scratchD = new FixedVector();

	/**
	 * tempDelta holds centre differences, axis holds a segment normal, and bestDirection holds the
	 * axis of least overlap found so far. resultDirection is the copy handed to obtainContact as
	 * the normal, kept apart because bestDirection is negated again during clipping.
	 */
	private static FixedVector tempDelta = new FixedVector();
	private static FixedVector axis = new FixedVector();
	private static FixedVector bestDirection = new FixedVector();
	private static FixedVector resultDirection = new FixedVector();
	private static FixedVector candidateDirection = new FixedVector();
	/**
	 * Velocity of sprite1 minus that of sprite2; it is read only by collidePolygons, to choose
	 * among shallow overlaps.
	 */
	private static FixedVector relativeVelocity = new FixedVector();

	/**
	 * True when collidePolygons chose one of sprite1's normals and false for one of sprite2's;
	 * only collidePolygons writes it, and clipPoint reads it.
	 */
	private static boolean flipped = false;
	/**
	 * Overlap depth along bestDirection, positive when the bodies overlap; Integer.MIN_VALUE means
	 * no axis has been chosen yet. selectClipEdge and clipPoint read it, so it must be final
	 * before they run.
	 */
	private static int bestScore = 0;

	/**
	 * selectClipEdge stores the deepest one or two vertices here as references into the vertex
	 * arrays, not copies. The int arrays hold each picked vertex's projection offset from the
	 * deepest one (0 for the first), not an array index.
	 */
	private static FixedVector[] bestPointsA = new FixedVector[2];
	private static FixedVector[] bestPointsB = new FixedVector[2];
	private static int[] bestIndexA = new int[2];
	private static int[] bestIndexB = new int[2];
	/**
	 * Holds the two ends of the current link segment so the segment can be passed as a two-vertex
	 * array; its slots refer to the link's own vectors.
	 */
	private static FixedVector[] edgeEnds = new FixedVector[2];
	/**
	 * Fills currentVertices or otherVertices for a side that has no outlinePoints of its own, such
	 * as a segment or a probe point; its two entries line up with the two segment ends.
	 */
	private static FixedVector[] spareVertices;

	/**
	 * Read index for index alongside the A and B vertex arrays by the separation methods, where
	 * their projections on the axis widen each side's interval. Each caller sets both before its
	 * first separation call.
	 */
	private static FixedVector[] currentVertices;
	private static FixedVector[] otherVertices;

	static {
		spareVertices = new FixedVector[2];
		spareVertices[0] = new FixedVector();
		spareVertices[1] = new FixedVector();
	}

	/**
	 * A shape with more than one vertex is treated as a polygon, anything else as a round shape of
	 * boundingRadius. A polygon against a round shape always goes to collidePolygonCircle with the
	 * polygon first, so the sprite order in the result can differ from the arguments. A contact
	 * marked ignored suppresses the test and gives null.
	 */
	public static Contact collide(Sprite sprite1, Sprite sprite2) {
		Contact existing = sprite1.findContactWith(sprite2);
		if (existing != null && existing.ignored) return null;

		if (sprite1.shape.vertices.length > 1) {
			if (sprite2.shape.vertices.length > 1) {
				return collidePolygons(sprite1, 0, sprite2, 0, existing);
			}
			return collidePolygonCircle(sprite1, 0, sprite2, 0, existing);
		}
		if (sprite2.shape.vertices.length > 1) {
			return collidePolygonCircle(sprite2, 0, sprite1, 0, existing);
		}
		return collideCircles(sprite1, 0, sprite2, 0, existing);
	}

	/**
	 * Same dispatch as collide, applied to one sub-shape of each sprite. For a CompoundShape the
	 * index picks the sub-shape whose vertex count decides; otherwise the whole shape is tested
	 * and the index is passed on unchanged.
	 */
	public static Contact collideShapes(Sprite sprite1, int idx1, Sprite sprite2, int idx2) {
		Contact existing = sprite1.findContact(idx1, sprite2, idx2);
		if (existing != null && existing.ignored) return null;

		boolean polygon1;
		if (sprite1.shape instanceof CompoundShape) {
			polygon1 = ((CompoundShape)sprite1.shape).shapes[idx1].vertices.length > 1;
		} else {
			polygon1 = sprite1.shape.vertices.length > 1;
		}

		boolean polygon2;
		if (sprite2.shape instanceof CompoundShape) {
			polygon2 = ((CompoundShape)sprite2.shape).shapes[idx2].vertices.length > 1;
		} else {
			polygon2 = sprite2.shape.vertices.length > 1;
		}

		if (polygon1) {
			if (polygon2) {
				return collidePolygons(sprite1, idx1, sprite2, idx2, existing);
			}
			return collidePolygonCircle(sprite1, idx1, sprite2, idx2, existing);
		}
		if (polygon2) {
			return collidePolygonCircle(sprite2, idx2, sprite1, idx1, existing);
		}
		return collideCircles(sprite1, idx1, sprite2, idx2, existing);
	}

	/**
	 * Tests a sprite's whole shape against one side of a link segment; side picks the entry in
	 * segmentStarts, segmentEnds and segmentValues. A contact object that differs from the one the
	 * link already held is passed to link.addContact.
	 */
	protected static Contact collideWithEdge(Sprite sprite1, Link link, int side) {
		Contact existing = link.findContact(sprite1, 0, side);
		if (existing != null && existing.ignored) return null;

		Contact result;
		if (sprite1.shape.vertices.length > 1) {
			result = collidePolygonWithEdge(sprite1, 0,
					link.getOther(),
					side,
					link.segmentStarts[side],
					link.segmentEnds[side],
					link.segmentValues[side],
					existing);
		} else {
			result = collideCircleWithEdge(sprite1, 0,
					link.getOther(),
					side,
					link.segmentStarts[side],
					link.segmentEnds[side],
					link.segmentValues[side],
					existing);
		}

		// A reused contact comes back as the same object and is not added again.
		if (result != existing) {
			link.addContact(result);
		}

		if (result == null && existing != null) {
			existing.ignored = false;
		}

		return result;
	}

	/**
	 * Indexed form of collideWithEdge: idx1 chooses a sub-shape of a CompoundShape, and the link
	 * bookkeeping after the test is the same.
	 */
	protected static Contact collideIndexedWithEdge(Sprite sprite1, int idx1, Link link, int side) {
		Contact existing = link.findContact(sprite1, idx1, side);
		if (existing != null && existing.ignored) return null;

		boolean polygon;
		if (sprite1.shape instanceof CompoundShape) {
			polygon = ((CompoundShape)sprite1.shape).shapes[idx1].vertices.length > 1;
		} else {
			polygon = sprite1.shape.vertices.length > 1;
		}

		Contact result;
		if (polygon) {
			result = collidePolygonWithEdge(sprite1, idx1,
					link.getOther(),
					side,
					link.segmentStarts[side],
					link.segmentEnds[side],
					link.segmentValues[side],
					existing);
		} else {
			result = collideCircleWithEdge(sprite1, idx1,
					link.getOther(),
					side,
					link.segmentStarts[side],
					link.segmentEnds[side],
					link.segmentValues[side],
					existing);
		}

		if (result != existing) {
			link.addContact(result);
		}

		if (result == null && existing != null) {
			existing.ignored = false;
		}

		return result;
	}

	/**
	 * Returns the segment normal scaled by point A's signed distance from the segment line,
	 * provided A projects strictly inside the segment's length and point B lies on the other side
	 * of the line by more than 32 units. Otherwise it returns null. The returned vector is the
	 * shared axis field.
	 */
	protected static FixedVector findSeparatingAxis(Link link, int side, int ax, int ay, int bx, int by) {
		edgeEnds[0] = link.segmentStarts[side];
		edgeEnds[1] = link.segmentEnds[side];

		axis.set(edgeEnds[1]);
		axis.subtract(edgeEnds[0]);
		axis.normalize();
		axis.makePerpendicular();

		scratchB.set(ax, ay);
		scratchC.set(bx, by);

		bestScore = Integer.MIN_VALUE;

		// Values are fixed point with 12 fractional bits
		long crossA = ((long)axis.x * (long)edgeEnds[0].y - (long)axis.y * (long)edgeEnds[0].x) >> 12;
		long crossB = ((long)axis.x * (long)edgeEnds[1].y - (long)axis.y * (long)edgeEnds[1].x) >> 12;
		long crossPA = ((long)axis.x * (long)scratchB.y - (long)axis.y * (long)scratchB.x) >> 12;

		// Crossing with the unit normal gives each point's coordinate along the segment. A lies
		// between the ends only when the two differences have opposite signs: crossA 0, crossB 10
		// and crossPA 5 give -5 and 5. A point level with either end gives a zero difference and
		// fails.
		long diffA = crossA - crossPA;
		long diffB = crossB - crossPA;

		if ((diffA > 0 && diffB < 0) || (diffA < 0 && diffB > 0)) {
			long projA = ((long)axis.x * (long)edgeEnds[0].x + (long)axis.y * (long)edgeEnds[0].y) >> 12;
			long projB = ((long)axis.x * (long)scratchB.x + (long)axis.y * (long)scratchB.y) >> 12;
			long projC = ((long)axis.x * (long)scratchC.x + (long)axis.y * (long)scratchC.y) >> 12;

			// sA and sB are the signed distances of A and B from the segment line along the
			// normal. With sA 200 and sB -50 the axis is scaled by 200; with sB -20, B is inside
			// the 32-unit band and the result is null.
			long sA = projB - projA;
			long sB = projC - projA;

			if ((sA > 0 && sB < -32L) || (sA < 0 && sB > 32L)) {
				axis.scale(sA);
				return axis;
			}
		}

		return null;
	}

	/**
	 * For a polygon, treats the point as a zero-radius body and tests it against every edge
	 * normal; the result is the normal of least overlap, turned against the centroid-to-point
	 * offset and scaled by that depth. For a round shape, the result is the centre minus the point
	 * when the point is within boundingRadius. The result is null when the point is outside or
	 * exactly at a round shape's centre, and otherwise is a shared field.
	 */
	protected static FixedVector findMinimumAxis(Sprite sprite, int px, int py) {
		if (sprite.shape.vertices.length > 1) {
			FixedVector[] vertices = sprite.getPoints();
			FixedVector[] edgeNormals = sprite.getEdgeNormals();
			currentVertices = sprite.outlinePoints;
			otherVertices = spareVertices;

			scratchB.set(px, py);
			bestScore = Integer.MIN_VALUE;

			for (int k = 0; k < edgeNormals.length; k++) {
				long score = computeSeparationOffset(vertices, 0, vertices.length, scratchB, 0, 0, edgeNormals[k]);
				// Negative scores include Integer.MIN_VALUE, so one separating normal or a
				// negative depth places the point outside.
				if (score < 0) return null;

				// The first normal always seeds the best, and later ones replace it only with less
				// overlap: depths 500, 120 and 300 leave 120.
				if (score < bestScore || bestScore == Integer.MIN_VALUE) {
					bestDirection.set(edgeNormals[k]);
					bestScore = (int)score;
				}
			}

			scratchC.set(sprite.toWorld(sprite.shape.centroid));
			scratchA.setDifference(scratchB, scratchC);

			// Turns the direction so its dot product with the centroid-to-point vector is not
			// positive.
			long dot = ((long)bestDirection.x * (long)scratchA.x + (long)bestDirection.y * (long)scratchA.y) >> 12;
			if (dot > 0) {
				bestDirection.scale(-1);
			}
			bestDirection.scale((long)bestScore);
			return bestDirection;
		} else {
			tempDelta.x = sprite.position.x;
			tempDelta.y = sprite.position.y;
			tempDelta.x -= px;
			tempDelta.y -= py;

			int dist = tempDelta.length();
			// dist is 0 when the point sits exactly on the centre; there is no direction then, so
			// the result is null.
			return (dist - sprite.shape.boundingRadius <= 0 && dist != 0) ? tempDelta : null;
		}
	}

	/**
	 * Two round shapes: the normal is the unit centre difference pointing from sprite2 toward
	 * sprite1. The single point lies on sprite1's rim facing sprite2 and is added with depth
	 * -actual.
	 */
	private static Contact collideCircles(Sprite sprite1, int idx1, Sprite sprite2, int idx2, Contact existing) {
		tempDelta.x = sprite1.position.x;
		tempDelta.y = sprite1.position.y;
		tempDelta.subtract(sprite2.position);

		Polygon shape1;
		int off1 = 0;
		if (sprite1.shape instanceof CompoundShape) {
			shape1 = ((CompoundShape)sprite1.shape).shapes[idx1];
			off1 = ((CompoundShape)sprite1.shape).vertexStart[idx1];
		} else {
			shape1 = sprite1.shape;
		}

		Polygon shape2;
		int off2 = 0;
		if (sprite2.shape instanceof CompoundShape) {
			shape2 = ((CompoundShape)sprite2.shape).shapes[idx2];
			off2 = ((CompoundShape)sprite2.shape).vertexStart[idx2];
		} else {
			shape2 = sprite2.shape;
		}

		// vA and vB project the first outlinePoints entry of each sub-shape onto the unscaled
		// centre difference. Their difference divided by dist becomes a tolerance, letting the
		// shapes count as touching while still apart by up to that amount.
		long vA = ((long)sprite1.outlinePoints[off1].x * (long)tempDelta.x + (long)sprite1.outlinePoints[off1].y * (long)tempDelta.y) >> 12;
		long vB = ((long)sprite2.outlinePoints[off2].x * (long)tempDelta.x + (long)sprite2.outlinePoints[off2].y * (long)tempDelta.y) >> 12;

		int dist = tempDelta.length();
		// Coincident centres give no direction, and dist is also the divisor below, so they return
		// null.
		if (dist == 0) return null;

		long allowed = Math.max(((-vA + vB) << 12) / dist, 0L);

		// actual is the gap between the rims and is negative on overlap: dist 10000 with radii
		// 6000 and 5000 gives -1000, a depth of 1000, which passes any tolerance.
		int actual = dist - shape1.boundingRadius - shape2.boundingRadius;
		if (actual > allowed) return null;

		tempDelta.normalize();

		// Stepping back by sprite1's radius against the normal puts the point on sprite1's rim, on
		// the side toward sprite2.
		scratchB.set(sprite1.position);
		scratchB.addScaled(tempDelta, -shape1.boundingRadius);

		Contact contact = obtainContact(existing, tempDelta, sprite1, idx1, sprite2, idx2);
		contact.addPoint(scratchB, -actual, true);
		return contact;
	}

	/**
	 * Polygon sprite1 against round sprite2: the separation test covers the polygon's edge normals
	 * and the direction to its nearest vertex. Then either the deepest polygon vertex or, if an
	 * edge faces the circle, the circle's rim point becomes the single contact point.
	 */
	private static Contact collidePolygonCircle(Sprite sprite1, int idx1, Sprite sprite2, int idx2, Contact existing) {
		FixedVector[] vertices = sprite1.getPoints();
		FixedVector[] edgeNormals = sprite1.getEdgeNormals();
		currentVertices = sprite1.outlinePoints;
		otherVertices = sprite2.outlinePoints;

		Polygon shape1;
		int vs1, ve1;
		int ns1, ne1;
		// For a CompoundShape, vertexStart and edgeStart give the sub-shape's range, with entry
		// idx1 + 1 as its exclusive end.
		if (sprite1.shape instanceof CompoundShape) {
			shape1 = ((CompoundShape)sprite1.shape).shapes[idx1];
			vs1 = ((CompoundShape)sprite1.shape).vertexStart[idx1];
			ve1 = ((CompoundShape)sprite1.shape).vertexStart[idx1 + 1];
			ns1 = ((CompoundShape)sprite1.shape).edgeStart[idx1];
			ne1 = ((CompoundShape)sprite1.shape).edgeStart[idx1 + 1];
		} else {
			shape1 = sprite1.shape;
			vs1 = 0; ve1 = shape1.vertices.length;
			ns1 = 0; ne1 = edgeNormals.length;
		}

		Polygon shape2;
		int vs2;
		if (sprite2.shape instanceof CompoundShape) {
			shape2 = ((CompoundShape)sprite2.shape).shapes[idx2];
			vs2 = ((CompoundShape)sprite2.shape).vertexStart[idx2];
		} else {
			shape2 = sprite2.shape;
			vs2 = 0;
		}

		bestScore = Integer.MIN_VALUE;

		for (int k = ns1; k < ne1; k++) {
			long score = computeSeparationOffset(vertices, vs1, ve1, sprite2.position, shape2.boundingRadius, vs2, edgeNormals[k]);
			// Any separating normal means no contact.
			if (score == Integer.MIN_VALUE) return null;

			if (score < bestScore || bestScore == Integer.MIN_VALUE) {
				bestDirection.set(edgeNormals[k]);
				bestScore = (int)score;
			}
		}

		// Vertices farther from the circle centre than the two maxExtent values combined are never
		// candidates, so found stays false when every vertex is that far away.
		int nearest = sprite2.shape.maxExtent + sprite1.shape.maxExtent;
		boolean found = false;

		for (int i = vs1; i < ve1; i++) {
			tempDelta.setDifference(vertices[i], sprite2.position);
			int dist = tempDelta.length();
			if (dist < nearest) {
				nearest = dist;
				candidateDirection.set(tempDelta);
				found = true;
			}
		}

		// The direction towards the nearest vertex may separate better than the edge normals
		if (found) {
			// The vertex direction wins unless it is 256 or more units deeper than the best edge
			// normal: with an edge score of 1000, a vertex score of 1200 is taken but 1300 is not.
			candidateDirection.normalize();

			long score = computeSeparationOffset(vertices, vs1, ve1, sprite2.position, shape2.boundingRadius, vs2, candidateDirection);
			if (score == Integer.MIN_VALUE) return null;

			if (score < bestScore + 256 || bestScore == Integer.MIN_VALUE) {
				bestDirection.set(candidateDirection);
				bestScore = (int)score;
			}
		}

		scratchB.set(sprite1.toWorld(shape1.centroid));
		scratchC.set(sprite2.toWorld(shape2.centroid));
		scratchA.setDifference(scratchC, scratchB);

		// Orients the axis so its dot product with the vector from sprite1's centroid to sprite2's
		// is not positive, which points it from sprite2 toward sprite1; collideCircles and
		// collidePolygons give their contact normals the same sense.
		long dot = ((long)bestDirection.x * (long)scratchA.x + (long)bestDirection.y * (long)scratchA.y) >> 12;
		if (dot > 0) {
			bestDirection.scale(-1);
		}

		// The normal is copied here because finishContact later negates bestDirection.
		resultDirection.x = bestDirection.x;
		resultDirection.y = bestDirection.y;

		Contact contact = obtainContact(existing, resultDirection, sprite1, idx1, sprite2, idx2);

		// Along a normal pointing toward sprite1, the lowest projections belong to the polygon
		// vertices nearest sprite2; picking two of them means a face of the polygon is toward the
		// circle.
		int dim1 = selectClipEdge(vertices, vs1, ve1, bestDirection, bestPointsA, bestIndexA);

		return finishContact(contact, sprite2, shape2, bestDirection, dim1);
	}

	/**
	 * Polygon against polygon by a separating-axis test over both sets of edge normals, followed
	 * by one or two contact points from clipping the faces nearest each other. When each side
	 * yields a single vertex, a new contact is built from the two points without using existing or
	 * the pool.
	 */
	private static Contact collidePolygons(Sprite sprite1, int idx1, Sprite sprite2, int idx2, Contact existing) {
		FixedVector[] vertices1 = sprite1.getPoints();
		FixedVector[] vertices2 = sprite2.getPoints();
		FixedVector[] edgeNormals1 = sprite1.getEdgeNormals();
		FixedVector[] edgeNormals2 = sprite2.getEdgeNormals();
		currentVertices = sprite1.outlinePoints;
		otherVertices = sprite2.outlinePoints;

		Polygon shape1;
		int vs1, ve1;
		int ns1, ne1;

		if (sprite1.shape instanceof CompoundShape) {
			shape1 = ((CompoundShape)sprite1.shape).shapes[idx1];
			vs1 = ((CompoundShape)sprite1.shape).vertexStart[idx1];
			ve1 = ((CompoundShape)sprite1.shape).vertexStart[idx1 + 1];
			ns1 = ((CompoundShape)sprite1.shape).edgeStart[idx1];
			ne1 = ((CompoundShape)sprite1.shape).edgeStart[idx1 + 1];
		} else {
			shape1 = sprite1.shape;
			vs1 = 0;
			ve1 = shape1.vertices.length;
			ns1 = 0;
			ne1 = edgeNormals1.length;
		}

		Polygon shape2;
		int vs2, ve2;
		int ns2, ne2;

		if (sprite2.shape instanceof CompoundShape) {
			shape2 = ((CompoundShape)sprite2.shape).shapes[idx2];
			vs2 = ((CompoundShape)sprite2.shape).vertexStart[idx2];
			ve2 = ((CompoundShape)sprite2.shape).vertexStart[idx2 + 1];
			ns2 = ((CompoundShape)sprite2.shape).edgeStart[idx2];
			ne2 = ((CompoundShape)sprite2.shape).edgeStart[idx2 + 1];
		} else {
			shape2 = sprite2.shape;
			vs2 = 0;
			ve2 = shape2.vertices.length;
			ns2 = 0;
			ne2 = edgeNormals2.length;
		}

		// Tracks the largest absolute cross product of a normal with the relative velocity seen
		// among shallow candidates.
		bestScore = Integer.MIN_VALUE;
		long bestCross = 0;

		relativeVelocity.setDifference(sprite1.velocity, sprite2.velocity);

		// Among shallow overlaps, prefer the normal most across the relative velocity of the sprites
		for (int k = ns1; k < ne1; k++) {
			// A score under 320 units replaces the best even when deeper, as long as its cross
			// with the relative velocity is at least bestCross; a score of 320 or more replaces it
			// only when shallower and leaves bestCross unchanged. For example, with scores 500,
			// 200 (cross 50) and 100 (cross 30), 500 is taken, 200 replaces it, and 100 is
			// skipped.
			long score = computeSeparation(vertices1, vs1, ve1, vertices2, vs2, ve2, edgeNormals1[k]);
			if (score == Integer.MIN_VALUE) return null;

			if (score < bestScore || bestScore == Integer.MIN_VALUE) {
				if (score < 320L) {
					long cross = Math.abs(((long)edgeNormals1[k].x * (long)relativeVelocity.y -
							(long)edgeNormals1[k].y * (long)relativeVelocity.x) >> 12);
					if (cross < bestCross) continue;

					bestDirection.set(edgeNormals1[k]);
					bestScore = (int)score;
					flipped = true;
					bestCross = cross;
				} else {
					bestDirection.set(edgeNormals1[k]);
					bestScore = (int)score;
					flipped = true;
				}
			} else if (score < 320L) {
				long cross = Math.abs(((long)edgeNormals1[k].x * (long)relativeVelocity.y -
						(long)edgeNormals1[k].y * (long)relativeVelocity.x) >> 12);
				if (cross < bestCross) continue;

				bestDirection.set(edgeNormals1[k]);
				bestScore = (int)score;
				flipped = true;
				bestCross = cross;
			}
		}

		// sprite2's normals follow the same rule and clear flipped when chosen; this loop compares
		// against the score left by the first loop and has no Integer.MIN_VALUE seed.
		for (int k = ns2; k < ne2; k++) {
			long score = computeSeparation(vertices1, vs1, ve1, vertices2, vs2, ve2, edgeNormals2[k]);
			if (score == Integer.MIN_VALUE) return null;

			if (score < bestScore) {
				if (score < 320L) {
					long cross = Math.abs(((long)edgeNormals2[k].x * (long)relativeVelocity.y -
							(long)edgeNormals2[k].y * (long)relativeVelocity.x) >> 12);
					if (cross < bestCross) continue;
					bestDirection.set(edgeNormals2[k]);
					bestScore = (int)score;
					flipped = false;
					bestCross = cross;
				} else {
					bestDirection.set(edgeNormals2[k]);
					bestScore = (int)score;
					flipped = false;
				}
			} else if (score < 320L) {
				long cross = Math.abs(((long)edgeNormals2[k].x * (long)relativeVelocity.y -
						(long)edgeNormals2[k].y * (long)relativeVelocity.x) >> 12);
				if (cross < bestCross) continue;
				bestDirection.set(edgeNormals2[k]);
				bestScore = (int)score;
				flipped = false;
				bestCross = cross;
			}
		}

		scratchB.set(sprite1.toWorld(shape1.centroid));
		scratchC.set(sprite2.toWorld(shape2.centroid));
		scratchA.setDifference(scratchC, scratchB);

		long dot = ((long)bestDirection.x * (long)scratchA.x + (long)bestDirection.y * (long)scratchA.y) >> 12;
		if (dot > 0) {
			bestDirection.scale(-1);
		}

		// sprite1's vertices lowest along the normal are those nearest sprite2; after the
		// negation, sprite2's lowest are those nearest sprite1. Each call returns 1 or 2.
		int dim1 = selectClipEdge(vertices1, vs1, ve1, bestDirection, bestPointsA, bestIndexA);
		bestDirection.scale(-1);
		int dim2 = selectClipEdge(vertices2, vs2, ve2, bestDirection, bestPointsB, bestIndexB);

		if (dim1 == 1 && dim2 == 1) {
			return new Contact(bestPointsA[0], bestPointsB[0], sprite1, sprite2);
		}

		// resultDirection negates the now-flipped bestDirection, so the contact normal points from
		// sprite2 toward sprite1, while bestDirection, passed to clipManifold, points the other
		// way.
		resultDirection.x = bestDirection.x;
		resultDirection.y = bestDirection.y;
		resultDirection.scale(-1);

		Contact contact = obtainContact(existing, resultDirection, sprite1, idx1, sprite2, idx2);

		return clipManifold(contact, bestDirection, dim1, dim2, vertices1, vs1, ve1, vertices2, vs2, ve2);
	}

	/**
	 * Round sprite1 against one side of a link segment owned by sprite2. The segment normal, with
	 * its side set by flags and position, and the direction to the nearer segment end are both
	 * tested. The contact takes the segment owner and side in the first body's place and the round
	 * sprite in the second's.
	 */
	private static Contact collideCircleWithEdge(Sprite sprite1, int idx1, Sprite sprite2, int side, FixedVector pA, FixedVector pB, short flags, Contact existing) {
		edgeEnds[0] = pA;
		edgeEnds[1] = pB;
		axis.set(pB);
		axis.subtract(pA);
		axis.normalize();
		axis.makePerpendicular();

		currentVertices = spareVertices;
		otherVertices = sprite1.outlinePoints;

		// With flags 0 the normal is flipped when sprite1's position fails contains for the
		// segment; flags 1 always flips it, and any other value keeps it.
		if (flags == 0 && !sprite1.position.contains(pA, pB) ||
				flags == 1) {
			axis.scale(-1);
		}

		Polygon shape1;
		int vs1;
		if (sprite1.shape instanceof CompoundShape) {
			shape1 = ((CompoundShape)sprite1.shape).shapes[idx1];
			vs1 = ((CompoundShape)sprite1.shape).vertexStart[idx1];
		} else {
			shape1 = sprite1.shape;
			vs1 = 0;
		}

		bestScore = Integer.MIN_VALUE;

		// Only the first segment end is projected; on the segment's own normal the second end
		// gives the same value, up to rounding.
		long score = computeSeparationOffset(edgeEnds, 0, 1, sprite1.position, shape1.boundingRadius, vs1, axis);
		if (score == Integer.MIN_VALUE) return null;

		bestDirection.set(axis);
		bestScore = (int)score;

		int nearest = axis.length() + shape1.maxExtent;
		boolean found = false;

		for (int i = 0; i < edgeEnds.length; i++) {
			tempDelta.setDifference(edgeEnds[i], sprite1.position);
			int dist = tempDelta.length();
			if (dist < nearest) {
				nearest = dist;
				candidateDirection.set(tempDelta);
				found = true;
			}
		}

		// Same 256-unit bias toward the end direction as in collidePolygonCircle, but here both
		// ends are projected.
		if (found) {
			candidateDirection.normalize();
			score = computeSeparationOffset(edgeEnds, 0, 2, sprite1.position, shape1.boundingRadius, vs1, candidateDirection);
			if (score == Integer.MIN_VALUE) return null;

			if (score < bestScore + 256 || bestScore == Integer.MIN_VALUE) {
				bestDirection.set(candidateDirection);
				bestScore = (int)score;
			}
		}

		resultDirection.x = bestDirection.x;
		resultDirection.y = bestDirection.y;

		Contact contact = obtainContact(existing, resultDirection, sprite2, side, sprite1, idx1);

		// Picks the segment ends lowest along bestDirection; when both qualify, finishContact uses
		// sprite1's rim point instead.
		int dim = selectClipEdge(edgeEnds, 0, 2, bestDirection, bestPointsA, bestIndexA);

		return finishContact(contact, sprite1, shape1, bestDirection, dim);
	}

	/**
	 * Polygon sprite1 against one side of a link segment owned by sprite2. The polygon's edge
	 * normals and the segment normal are tested, the axis is oriented according to flags, and
	 * clipping proceeds as in collidePolygons with the two segment ends acting as the second
	 * polygon.
	 */
	private static Contact collidePolygonWithEdge(Sprite sprite1, int idx1, Sprite sprite2, int side, FixedVector pA, FixedVector pB, short flags, Contact existing) {
		FixedVector[] vertices = sprite1.getPoints();
		edgeEnds[0] = pA;
		edgeEnds[1] = pB;

		FixedVector[] edgeNormals = sprite1.getEdgeNormals();

		axis.set(pB);
		axis.subtract(pA);
		axis.normalize();
		axis.makePerpendicular();

		currentVertices = sprite1.outlinePoints;
		otherVertices = spareVertices;

		// flags 0 sets the normal's side from contains, 1 keeps it and 2 flips it; any other value
		// keeps it.
		switch (flags) {
			case 0:
				if (!sprite1.position.contains(pA, pB)) {
					axis.scale(-1);
				}
				break;
			case 1:
				break;
			case 2:
				axis.scale(-1);
				break;
		}

		Polygon shape1;
		int vs1, ve1;
		int ns1, ne1;
		if (sprite1.shape instanceof CompoundShape) {
			shape1 = ((CompoundShape)sprite1.shape).shapes[idx1];
			vs1 = ((CompoundShape)sprite1.shape).vertexStart[idx1];
			ve1 = ((CompoundShape)sprite1.shape).vertexStart[idx1 + 1];
			ns1 = ((CompoundShape)sprite1.shape).edgeStart[idx1];
			ne1 = ((CompoundShape)sprite1.shape).edgeStart[idx1 + 1];
		} else {
			shape1 = sprite1.shape;
			vs1 = 0;
			ve1 = shape1.vertices.length;
			ns1 = 0;
			ne1 = edgeNormals.length;
		}

		bestScore = Integer.MIN_VALUE;

		for (int k = ns1; k < ne1; k++) {
			// The segment is passed as a two-vertex body, and spareVertices supplies its margins.
			long score = computeSeparation(vertices, vs1, ve1, edgeEnds, 0, 2, edgeNormals[k]);
			if (score == Integer.MIN_VALUE) return null;

			if (score < bestScore || bestScore == Integer.MIN_VALUE) {
				bestDirection.set(edgeNormals[k]);
				bestScore = (int)score;
			}
		}

		// On the segment normal only the first end is projected; this axis replaces the best only
		// when strictly shallower, so a tie keeps a polygon normal.
		long score = computeSeparation(vertices, vs1, ve1, edgeEnds, 0, 1, axis);
		if (score == Integer.MIN_VALUE) return null;

		if (score < bestScore) {
			bestDirection.set(axis);
			bestScore = (int)score;
		}

		// For flags 0, the axis is turned so its dot product with the vector from sprite1's
		// centroid to a point built from both segment ends is not positive. For flags 1 and 2, it
		// is turned to have a positive dot product with the segment normal. Any other flag leaves
		// it as found.
		switch (flags) {
			case 0:
				scratchB.set(pA);
				scratchB.x += pB.x;
				scratchB.y += pB.y;
				scratchB.scale(2048L);
				scratchC.set(sprite1.toWorld(shape1.centroid));
				scratchA.setDifference(scratchB, scratchC);
				long dot = ((long)bestDirection.x * (long)scratchA.x + (long)bestDirection.y * (long)scratchA.y) >> 12;
				if (dot > 0) {
					bestDirection.scale(-1);
				}
				break;
			case 1:
			case 2:
				long dot2 = ((long)bestDirection.x * (long)axis.x + (long)bestDirection.y * (long)axis.y) >> 12;
				if (dot2 <= 0) {
					bestDirection.scale(-1);
				}
				break;
		}

		// As in collidePolygons: first the polygon vertices lowest along the axis, then, after
		// negating it, the segment end or ends lowest in the other direction.
		int dim1 = selectClipEdge(vertices, vs1, ve1, bestDirection, bestPointsA, bestIndexA);
		bestDirection.scale(-1);
		int dim2 = selectClipEdge(edgeEnds, 0, 2, bestDirection, bestPointsB, bestIndexB);

		if (dim1 == 1 && dim2 == 1) {
			return new Contact(bestPointsA[0], bestPointsB[0], sprite1, sprite2);
		}

		resultDirection.x = bestDirection.x;
		resultDirection.y = bestDirection.y;
		resultDirection.scale(-1);

		Contact contact = obtainContact(existing, resultDirection, sprite1, idx1, sprite2, side);

		return clipManifold(contact, bestDirection, dim1, dim2, vertices, vs1, ve1, edgeEnds, 0, 2);
	}

	/**
	 * A single vertex against a face is added with depth bestScore, flagged true when it came from
	 * the first body and false when from the second. Two faces are clipped to the overlap of their
	 * spans along the face tangent, keeping the inner end on each side. Any other combination
	 * returns null.
	 */
	private static Contact clipManifold(Contact contact, FixedVector axis, int dim1, int dim2, FixedVector[] vertices1, int start1, int end1, FixedVector[] vertices2, int start2, int end2) {
		if (dim1 == 1 && dim2 == 2) {
			contact.addPoint(bestPointsA[0], bestScore, true);
		} else if (dim1 == 2 && dim2 == 1) {
			contact.addPoint(bestPointsB[0], bestScore, false);
		} else if (dim1 == 2 && dim2 == 2) {
			int first = 0;
			int second = 0;

			// Crossing each point with the axis gives its position along the face; first is the
			// index of A's lower point, and second does the same for B.
			long valA0 = ((long)bestPointsA[0].x * (long)axis.y -
					(long)bestPointsA[0].y * (long)axis.x) >> 12;
			long valA1 = ((long)bestPointsA[1].x * (long)axis.y -
					(long)bestPointsA[1].y * (long)axis.x) >> 12;

			long minA = valA0, maxA = valA1;
			if (valA0 > valA1) {
				minA = valA1;
				maxA = valA0;
				first = 1;
			} else if (valA0 < valA1) {
				minA = valA0;
				maxA = valA1;
			}

			long valB0 = ((long)bestPointsB[0].x * (long)axis.y -
					(long)bestPointsB[0].y * (long)axis.x) >> 12;
			long valB1 = ((long)bestPointsB[1].x * (long)axis.y -
					(long)bestPointsB[1].y * (long)axis.x) >> 12;

			long minB = valB0, maxB = valB1;
			if (valB0 > valB1) {
				minB = valB1;
				maxB = valB0;
				second = 1;
			} else if (valB0 < valB1) {
				minB = valB0;
				maxB = valB1;
			}

			// Keeps the inner ends of the overlap. With A at 100 and 900 and B at 1200 and 400,
			// first is 0 and second is 1; maxA 900 < 1200 keeps A's point at 900, and minA 100 <
			// 400 keeps B's point at 400, so the span kept runs from 400 to 900.
			if (maxA < maxB) {
				int index = clipPoint(bestPointsA[1 - first], true, vertices2, start2, end2);
				// A point's depth is clipPoint's value minus that point's offset from the deepest
				// vertex: a returned bestScore of 300 with an offset of 120 gives 180.
				contact.addPoint(bestPointsA[1 - first], index - bestIndexA[1 - first], true);
			} else {
				int index = clipPoint(bestPointsB[1 - second], false, vertices1, start1, end1);
				contact.addPoint(bestPointsB[1 - second], index - bestIndexB[1 - second], false);
			}

			if (minA < minB) {
				int index = clipPoint(bestPointsB[second], false, vertices1, start1, end1);
				contact.addPointB(bestPointsB[second], index - bestIndexB[second], false);
			} else {
				int index = clipPoint(bestPointsA[first], true, vertices2, start2, end2);
				contact.addPointB(bestPointsA[first], index - bestIndexA[first], true);
			}
		} else {
			return null;
		}

		return contact;
	}

	/**
	 * Returns bestScore directly when flipped differs from fromB. Otherwise it casts a segment
	 * from the point along resultDirection (fromB true) or bestDirection, scaled by bestScore
	 * times 1000, and finds the nearest crossing with the edges of the given range. The result is
	 * the distance to that crossing, negated when the point lies ahead of the crossing along the
	 * direction; no crossing gives 0.
	 */
	private static final int clipPoint(FixedVector point, boolean fromB, FixedVector[] vertices, int startA, int endA) {
		if (flipped != fromB) {
			return bestScore;
		}

		FixedVector pB = scratchB;
		pB.set(point);
		FixedVector use = fromB ? resultDirection : bestDirection;
		pB.addScaled(use, bestScore * 1000);

		FixedVector pC = scratchC;
		FixedVector pD = scratchD;

		int bestDist = -1;
		int result = 0;

		// prev starts at the last vertex, so the first edge tested is the closing edge between end
		// - 1 and start.
		int prev = endA - 1;
		for (int j = startA; j < endA; j++) {
			if (FixedVector.intersect(vertices[j], vertices[prev], point, pB, pC)) {
				pD.set(point);
				pD.subtract(pC);

				int dist = pD.length();
				// The first crossing always sets the result, and later crossings replace it only
				// when strictly nearer.
				if (bestDist == -1 || bestDist > dist) {
					bestDist = dist;
					result = dist;

					long sign = ((long)use.x * (long)pD.x + (long)use.y * (long)pD.y) >> 12;
					if (sign > 0) {
						result = -result;
					}
				}
			}
			prev = j;
		}

		if (bestDist == -1) return 0;
		return result;
	}

	/**
	 * One picked vertex is added with depth bestScore and flag true. For a face of two, axis is
	 * negated in place and the point on sprite2's rim facing the other body is added with flag
	 * false. Any other dim returns null.
	 */
	private static Contact finishContact(Contact contact, Sprite sprite2, Polygon shape2, FixedVector axis, int dim) {
		if (dim == 1) {
			contact.addPoint(bestPointsA[0], bestScore, true);
		} else if (dim == 2) {
			axis.scale(-1);
			scratchB.set(sprite2.position);
			scratchB.addScaled(axis, -shape2.boundingRadius);
			contact.addPoint(scratchB, bestScore, false);
		} else {
			return null;
		}

		return contact;
	}

	// Returns Integer.MIN_VALUE when the projections on the axis are apart
	private static long computeSeparation(FixedVector[] verticesA, int startA, int endA, FixedVector[] verticesB, int startB, int endB, FixedVector axis) {
		// Projects each body's vertices onto axis to get [minA, maxA] and [minB, maxB]. At an
		// extreme vertex, the matching currentVertices or otherVertices projection is kept as a
		// margin when it points outward, and each side's lower margin also absorbs the other
		// side's upper margin. The result is the smaller penetration: A on 0 to 100 and B on 80 to
		// 200 give gaps -200 and -20 and return 20. A positive gap within the margin still counts
		// and gives a negative depth; a larger gap returns Integer.MIN_VALUE.
		long lowerA = 0, upperA = 0;
		long minA = ((long)verticesA[startA].x * (long)axis.x + (long)verticesA[startA].y * (long)axis.y) >> 12;
		long maxA = minA;

		// The loop includes startA itself, so the first vertex also sets its margin through the <=
		// test, and ties go to the later vertex.
		for (int i = startA; i < endA; i++) {
			long proj = ((long)verticesA[i].x * (long)axis.x + (long)verticesA[i].y * (long)axis.y) >> 12;
			long dist = ((long)currentVertices[i].x * (long)axis.x + (long)currentVertices[i].y * (long)axis.y) >> 12;

			if (proj <= minA) {
				minA = proj;
				if (dist < 0) lowerA = dist;
			} else if (proj >= maxA) {
				maxA = proj;
				if (dist > 0) upperA = dist;
			}
		}

		long lowerB = 0, upperB = 0;
		long minB = ((long)verticesB[startB].x * (long)axis.x + (long)verticesB[startB].y * (long)axis.y) >> 12;
		long maxB = minB;

		for (int i = startB; i < endB; i++) {
			long proj = ((long)verticesB[i].x * (long)axis.x + (long)verticesB[i].y * (long)axis.y) >> 12;
			long dist = ((long)otherVertices[i].x * (long)axis.x + (long)otherVertices[i].y * (long)axis.y) >> 12;

			if (proj <= minB) {
				minB = proj;
				if (dist < 0) lowerB = dist;
			} else if (proj >= maxB) {
				maxB = proj;
				if (dist > 0) upperB = dist;
			}
		}

		lowerA = Math.min(lowerA, -upperB);
		lowerB = Math.min(lowerB, -upperA);
		long gapA = minA - maxB;
		long gapB = minB - maxA;

		if (gapA > -lowerA || gapB > -lowerB) return Integer.MIN_VALUE;
		return (gapA > gapB) ? -gapA : -gapB;
	}

	// Like computeSeparation, with a round shape of the given radius as the second body
	private static long computeSeparationOffset(FixedVector[] verticesA, int startA, int endA, FixedVector offset, int radius, int startB, FixedVector axis) {
		// Same test with B as a disc: its interval is the centre's projection plus and minus
		// radius. Its single margin comes from otherVertices[startB], counted as lower when
		// negative and upper otherwise. With radius 0, B is just the point.
		long lowerA = 0, upperA = 0;
		long minA = ((long)verticesA[startA].x * (long)axis.x + (long)verticesA[startA].y * (long)axis.y) >> 12;
		long maxA = minA;

		for (int i = startA; i < endA; i++) {
			long proj = ((long)verticesA[i].x * (long)axis.x + (long)verticesA[i].y * (long)axis.y) >> 12;
			long dist = ((long)currentVertices[i].x * (long)axis.x + (long)currentVertices[i].y * (long)axis.y) >> 12;

			if (proj <= minA) {
				minA = proj;
				if (dist < 0) lowerA = dist;
			} else if (proj >= maxA) {
				maxA = proj;
				if (dist > 0) upperA = dist;
			}
		}

		long minB = ((long)offset.x * (long)axis.x + (long)offset.y * (long)axis.y) >> 12;
		minB -= radius;
		long maxB = ((long)offset.x * (long)axis.x + (long)offset.y * (long)axis.y) >> 12;
		maxB += radius;

		long lowerB = 0, upperB = 0;
		long dist = ((long)otherVertices[startB].x * (long)axis.x + (long)otherVertices[startB].y * (long)axis.y) >> 12;
		if (dist < 0) lowerB = dist;
		else upperB = dist;

		lowerA = Math.min(lowerA, -upperB);
		lowerB = Math.min(lowerB, -upperA);
		long gapA = minA - maxB;
		long gapB = minB - maxA;

		if (gapA > -lowerA || gapB > -lowerB) return Integer.MIN_VALUE;
		return (gapA > gapB) ? -gapA : -gapB;
	}

	// Picks the one or two vertices lying furthest back along the axis
	private static int selectClipEdge(FixedVector[] vertices, int start, int end, FixedVector axis, FixedVector[] out, int[] indices) {
		// Needs at least two vertices in range. d0 and d1 track the lowest and second-lowest
		// projections with indices b0 and b1, and a new lowest pushes the old one to second.
		long dot0 = ((long)vertices[start].x * (long)axis.x + (long)vertices[start].y * (long)axis.y) >> 12;
		long dot1 = ((long)vertices[start + 1].x * (long)axis.x + (long)vertices[start + 1].y * (long)axis.y) >> 12;

		int b0 = start, b1 = start + 1;
		long d0 = dot0, d1 = dot1;

		if (d1 < d0) {
			long td = d0; d0 = d1; d1 = td;
			int tb = b0; b0 = b1; b1 = tb;
		}

		for (int i = start + 2; i < end; i++) {
			long dot = ((long)vertices[i].x * (long)axis.x + (long)vertices[i].y * (long)axis.y) >> 12;
			if (dot < d0) {
				d1 = d0; b1 = b0;
				d0 = dot; b0 = i;
			} else if (dot < d1) {
				d1 = dot; b1 = i;
			}
		}

		indices[0] = 0;
		out[0] = vertices[b0];

		// Two vertices are returned when the second lies within max(16384, bestScore) of the first
		// along the axis, and its offset goes into indices[1]. Dots 100 and 5000 give two points
		// with offset 4900; 100 and 20000 give one when bestScore is below 16384.
		if (d1 < (int)d0 + Math.max(16384, bestScore)) {
			indices[1] = (int)(d1 - d0);
			out[1] = vertices[b1];
			return 2;
		}

		return 1;
	}

	// Reuses the given contact, else takes one from the pool, else makes a new one
	private static Contact obtainContact(Contact contact, FixedVector normal, Sprite sprite1, int idx1, Sprite sprite2, int idx2) {
		// A pooled contact is popped from the top of ContactPool.sharedManifolds, its slot is
		// cleared, and it gets reset then init. An existing contact gets clear then init, so the
		// caller receives the same object back.
		if (contact == null) {
			if (ContactPool.sharedManifoldCount > 0) {
				contact = ContactPool.sharedManifolds[--ContactPool.sharedManifoldCount];
				ContactPool.sharedManifolds[ContactPool.sharedManifoldCount] = null;
				contact.reset();
				contact.init(normal, sprite1, idx1, sprite2, idx2);
			} else {
				contact = new Contact(normal, sprite1, idx1, sprite2, idx2);
			}
		} else {
			contact.clear();
			contact.init(normal, sprite1, idx1, sprite2, idx2);
		}
		return contact;
	}
}
