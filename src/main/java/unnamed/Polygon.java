/*
 * Models a physics shape in 12-bit fixed point, where one vertex stands for a circle around the
 * origin and several vertices form a polygon. The constructor or read supplies vertices, and
 * prepare then derives separating-axis edge pairs, a bounding radius, area, inertia, centroid and
 * projected extents. setMass later rescales the inverse mass and inertia from that area. transform
 * writes rotated, translated vertices into a caller-owned array.
 */
package unnamed;

import java.util.Vector;

// Fixed-point values use 12 fractional bits (4096 == 1.0).
public class Polygon {
	protected FixedVector[] vertices;
	int[] axisIndices;
	int axisIndexCount = 0;
	private int radius;
	int boundingRadius;
	private int minExtent;
	int maxExtent;
	long area = 0;
	protected int restitution = 0;
	protected int friction = 1024;
	int mass = 4096;
	/**
	 * Inverses carry 24 fractional bits, so the default mass 4096 gives 2^36 / 4096 = 16777216.
	 */
	long inverseMass = 16777216;
	long inertia = 4096;
	long inverseInertia = 16777216;
	int index = -1;
	protected FixedVector centroid = new FixedVector();

	// A single vertex describes a circle whose radius is that vertex's distance from the origin.
	public static Polygon createPoint(int radius) {
		FixedVector[] v = new FixedVector[1];
		v[0] = new FixedVector(0, radius << 12);
		return new Polygon(v);
	}

	public static Polygon read(PhysResource reader, ReadContext context) {
		int version;
		Polygon polygon;
		// Versions up to 512 carry an extra leading int that is skipped, and only version 1280 or
		// later stores a mass after restitution and friction.
		if ((version = reader.getVersion()) <= 512) {
			reader.readInt();
		}
		FixedVector[] vertices = new FixedVector[reader.readInt()];
		for (int i = 0; i < vertices.length; ++i) {
			vertices[i] = reader.readVector();
		}
		polygon = new Polygon(vertices);
		polygon.restitution = reader.readFixed();
		polygon.friction = reader.readFixed();
		if (version >= 1280) {
			polygon.setMass(reader.readFixed());
		}
		if (reader.getVersion() > 1536) {
			reader.beginExtension();
		}
		return polygon;
	}

	public Polygon(FixedVector[] vertices) {
		if (vertices.length > 12) {
			return;
		}
		this.vertices = vertices;
		prepare();
		setMass(4096);
	}

	protected Polygon() {}

	protected final void prepare() {
		computeAxes();
		radius = 0;
		for (int i = 0; i < vertices.length; ++i) {
			FixedVector v;
			// The radius stays in whole units, so a farthest vertex at (3.5, 0) yields radius 3
			// and boundingRadius 12288.
			if ((v = vertices[i]).integerLengthSquared() > radius * radius) {
				radius = v.length() >> 12;
			}
		}
		boundingRadius = radius << 12;
		computeMassProperties();
		// Both start at the diameter, so maxExtent only grows past it and minExtent only shrinks
		// below it.
		minExtent = maxExtent = boundingRadius << 1;
		// Project all vertices onto each edge normal to find the widest and narrowest extents.
		for (int i = 0; i < axisIndices.length && axisIndices[i] >= 0; i += 2) {
			FixedVector fv = new FixedVector(vertices[axisIndices[i]]);
			fv.subtract(vertices[axisIndices[i + 1]]);
			fv.normalize();
			long proj_min;
			// Crossing each vertex with the unit edge direction projects it onto the edge normal,
			// and max minus min is the width across that normal.
			long proj_max = proj_min = (long)(vertices[0]).x * fv.y - (long)(vertices[0]).y * fv.x >> 12;
			for (int j = 1; j < vertices.length; ++j) {
				long proj;
				if ((proj = (long)vertices[j].x * fv.y - (long)vertices[j].y * fv.x >> 12) < proj_min) {
					proj_min = proj;
				} else if (proj > proj_max) {
					proj_max = proj;
				}
			}
			if (maxExtent < proj_max - proj_min) {
				maxExtent = (int)(proj_max - proj_min);
			}
			if (minExtent > proj_max - proj_min) {
				minExtent = (int)(proj_max - proj_min);
			}
		}
	}

	// Stores index pairs of edges whose directions are not (nearly) parallel to an earlier edge.
	void computeAxes() {
		if (vertices.length == 1) {
			axisIndices = new int[0];
			axisIndexCount = 0;
			return;
		}
		axisIndices = new int[vertices.length << 1];
		Vector vector = new Vector();
		int prev = vertices.length - 1;
		for (int i = 0; i < vertices.length; ++i) {
			FixedVector axis = new FixedVector(vertices[i]);
			axis.subtract(vertices[prev]);
			axis.normalize();
			int unique = 1;
			for (int j = 0; j < vector.size(); ++j) {
				FixedVector fv = (FixedVector)vector.elementAt(j);
				// A cosine magnitude above 4088/4096 marks an edge as parallel or antiparallel to
				// a kept one; for a square only two pairs survive, so axisIndexCount is 4.
				if (Math.abs(((long)axis.x * fv.x + (long)axis.y * fv.y) >> 12) > 4088) {
					unique = 0;
					break;
				}
			}
			if (unique != 0) {
				axisIndices[vector.size() << 1] = i;
				axisIndices[(vector.size() << 1) + 1] = prev;
				vector.addElement(axis);
			}
			prev = i;
		}
		axisIndexCount = vector.size() << 1;
		// The -1 fill ends the axis loop in prepare.
		for (int i = axisIndexCount; i < axisIndices.length; ++i) {
			axisIndices[i] = -1;
		}
	}

	public final void setMass(int mass) {
		// A zero-area shape, such as a two-vertex one, becomes immovable, and the requested mass
		// is not stored.
		if (area == 0) {
			inertia = 16777217;
			inverseMass = 0;
			inverseInertia = 0;
			return;
		}
		this.mass = mass;
		inverseMass = 68719476736L / this.mass;
		// Recomputing rescales inertia to the new mass.
		computeMassProperties();
	}

	void computeMassProperties() {
		area = 0;
		inertia = 0;
		if (vertices.length == 1) {
			// Circle: area is pi * r^2.
			area = 52707178L * ((long)boundingRadius * boundingRadius >> 24) >> 12;
			// A disk's inertia is m * r^2 / 2.
			inertia = (int)((long)(mass / 2) * boundingRadius * boundingRadius >> 24);
		} else if (vertices.length > 2) {
			for (int i = 0; i < vertices.length; ++i) {
				long tempArea;
				FixedVector curr;
				FixedVector next;
				curr = vertices[i];
				next = vertices[i + 1 >= vertices.length ? 0 : i + 1];
				// A shoelace cross term; one winding makes area negative, which sends the centroid
				// to the origin.
				tempArea = ((long)next.x * curr.y - (long)next.y * curr.x) >> 12;
				area += tempArea / 2;
				inertia += (tempArea * (int)(((long)curr.x * curr.x + (long)next.x * curr.x + (long)next.x * next.x) / 12 >> 12) + tempArea * (int)(((long)curr.y * curr.y + (long)next.y * curr.y + (long)next.y * next.y) / 12 >> 12) >> 12);
			}
			if (area != 0) {
				inertia = ((inertia << 12) / area * mass >> 12);
			}
		}
		if (area > 0) {
			long centroidX = 0;
			long centroidY = 0;
			for (int i = 0, prev = vertices.length - 1; i < vertices.length; prev = i++) {
				long temp = ((long)vertices[i].x * vertices[prev].y - (long)vertices[i].y * vertices[prev].x) >> 12;
				centroidX += (temp * (vertices[i].x + vertices[prev].x)) >> 12;
				centroidY += (temp * (vertices[i].y + vertices[prev].y)) >> 12;
			}
			// The centroid is the weighted sum divided by 6 * area.
			centroidX = (centroidX << 12) / (6 * area);
			centroidY = (centroidY << 12) / (6 * area);
			centroid.set((int)centroidX, (int)centroidY);
		} else {
			centroid.set(0, 0);
		}
		if (inertia == 0) {
			inverseInertia = Integer.MAX_VALUE;
		} else {
			inverseInertia = 68719476736L / inertia;
		}
	}

	protected final void transform(FixedVector position, Rotation rotation, FixedVector[] dest) {
		// A short dest array is left untouched.
		if (dest.length < vertices.length) {
			return;
		}
		for (int i = 0; i < vertices.length; ++i) {
			rotation.rotate(vertices[i], dest[i]);
			dest[i].x += position.x;
			dest[i].y += position.y;
		}
	}
}
