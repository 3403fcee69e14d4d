package unnamed;

import java.util.Vector;

// SKELETON: to be written.
public final class CompoundShape extends Polygon {

	Polygon[] shapes;

	int[] vertexStart;

	int[] edgeStart;

	public final int getPartCount() {
		return shapes.length;
	}

	public static CompoundShape read(PhysResource reader, Extension extension, Vector shapes) {
		return null;
	}
}
