package unnamed;

import java.util.Vector;

/**
 * Several shapes used as one. Its vertices and axes are those of its parts one after the other:
 * part i owns vertices vertexStart[i] to vertexStart[i + 1] - 1 and axes (the normals that
 * Sprite.getEdgeNormals makes) edgeStart[i] to edgeStart[i + 1] - 1. The parts' vertices are in the
 * shape's own frame, and a one-vertex part is a circle about its origin.
 */
public final class CompoundShape extends Polygon {

	Polygon[] shapes;

	int[] vertexStart;

	int[] edgeStart;

	private CompoundShape(Polygon[] parts) {
		shapes = parts;
		// One slot more than there are parts, so vertexStart[i + 1] always bounds part i. For
		// example, parts of 3 and 1 vertices give {0, 3, 4}.
		vertexStart = new int[parts.length + 1];
		edgeStart = new int[parts.length + 1];
		for (int i = 0; i < parts.length; ++i) {
			vertexStart[i + 1] = vertexStart[i] + parts[i].vertices.length;
		}
		vertices = new FixedVector[vertexStart[parts.length]];
		for (int i = 0; i < parts.length; ++i) {
			System.arraycopy(parts[i].vertices, 0, vertices, vertexStart[i], parts[i].vertices.length);
		}
		// Runs only once every part's vertices are copied in, so what it derives sees all of them.
		prepare();
	}

	public final int getPartCount() {
		return shapes.length;
	}

	/**
	 * Layout: the part count as a byte, then each part as a byte index into the shapes read before
	 * it, then restitution, friction and mass as fixed values. Formats above 1536 add one
	 * extension.
	 */
	public static CompoundShape read(PhysResource reader, Extension extension, Vector shapes) {
		Polygon[] parts = new Polygon[reader.readByte()];
		for (int i = 0; i < parts.length; ++i) {
			parts[i] = (Polygon)shapes.elementAt(reader.readByte());
		}
		CompoundShape shape = new CompoundShape(parts);
		shape.restitution = reader.readFixed();
		shape.friction = reader.readFixed();
		shape.setMass(reader.readFixed());
		if (reader.getVersion() > 1536) {
			reader.beginExtension();
		}
		return shape;
	}

	/**
	 * Each part keeps its own axes, moved to where its vertices start.
	 */
	void computeAxes() {
		axisIndexCount = 0;
		for (int i = 0; i < shapes.length; ++i) {
			axisIndexCount += shapes[i].axisIndexCount;
		}
		axisIndices = new int[axisIndexCount];
		int next = 0;
		for (int i = 0; i < shapes.length; ++i) {
			for (int j = 0; j < shapes[i].axisIndexCount; ++j) {
				// Axis indices name vertices, so each is shifted by the first vertex of its part
				// in the joined array.
				axisIndices[next++] = shapes[i].axisIndices[j] + vertexStart[i];
			}
			// Indices come two to an axis, so next / 2 is the number of axes so far.
			edgeStart[i + 1] = next >> 1;
		}
	}

	/**
	 * Area, centroid and inertia are the parts', with this shape's mass shared out by area.
	 */
	void computeMassProperties() {
		area = 0;
		long centroidX = 0;
		long centroidY = 0;
		for (int i = 0; i < shapes.length; ++i) {
			area += shapes[i].area;
			// The products are taken in long because a coordinate times an area can pass the int
			// range.
			centroidX += (long)shapes[i].centroid.x * shapes[i].area;
			centroidY += (long)shapes[i].centroid.y * shapes[i].area;
		}
		inertia = 0;
		if (area > 0) {
			// Area-weighted mean. Parts of area 1 and 3 with centroid x 0 and 4 give x = (0 + 12)
			// / 4 = 3.
			centroid.set((int)(centroidX / area), (int)(centroidY / area));
			for (int i = 0; i < shapes.length; ++i) {
				// The part's inertia is about the origin for the part's own mass.
				inertia += shapes[i].inertia * mass / shapes[i].mass * shapes[i].area / area;
			}
		} else {
			centroid.set(0, 0);
		}
		// 2^36 / inertia is the inverse at 24 bits of a 12-bit inertia, so an inertia of 4096
		// gives 16777216.
		inverseInertia = inertia == 0 ? Integer.MAX_VALUE : 68719476736L / inertia;
	}
}
