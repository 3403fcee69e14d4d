package unnamed;

import java.util.Vector;

/**
 * The shapes of a world. Each shape is registered once, and its index is its place here.
 */
public final class Transform {

	private Vector shapes;

	public Transform() {
		shapes = new Vector();
	}

	public Transform(Transform source) {
		this();
		addShapes(source.shapes);
	}

	public final void addShape(Polygon shape) {
		// A shape already present keeps its index, so every index matches the shape's place in the
		// vector.
		if (!shapes.contains(shape)) {
			shape.index = shapes.size();
			shapes.addElement(shape);
		}
	}

	public final void addShapes(Vector list) {
		for (int i = 0; i < list.size(); ++i) {
			addShape((Polygon)list.elementAt(i));
		}
	}

	public final Vector getShapes() {
		// Returns the live vector; changes to it change the world's shapes.
		return shapes;
	}
}
