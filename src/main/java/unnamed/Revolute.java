package unnamed;

import java.util.Vector;

// SKELETON: to be written.
public final class Revolute implements Controller {

	public static Revolute read(PhysResource reader, Vector bodies, ReadContext context) {
		return null;
	}

	public final void step() {
	}

	public final void reset() {
	}

	public final Controller remap(Sprite[] sprites) {
		return this;
	}

	public final boolean accepts(Sprite other) {
		return false;
	}
}
