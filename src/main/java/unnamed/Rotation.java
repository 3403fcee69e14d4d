package unnamed;

/**
 * Rotation by a 24-bit angle, kept as its cosine and sine in 16-bit fixed point.
 */
public final class Rotation {

	private int cos = 65536;

	private int sin = 0;

	public Rotation() {
	}

	public static Rotation fromAngle(int angle) {
		Rotation rotation = new Rotation();
		rotation.setAngle(angle);
		return rotation;
	}

	public final void setAngle(int angle) {
		// Angles are 24-bit radians, so 2^24 is one radian.
		double radians = angle / 16777216.0;
		// Rounded to the nearest step: a quarter turn gives cos 0 and sin 65536.
		cos = (int)Math.floor(Math.cos(radians) * 65536 + 0.5);
		sin = (int)Math.floor(Math.sin(radians) * 65536 + 0.5);
	}

	public final FixedVector rotated(FixedVector v) {
		FixedVector out = new FixedVector();
		rotate(v, out);
		return out;
	}

	public final void rotate(FixedVector in, FixedVector out) {
		rotateInto(in.x, in.y, out);
	}

	/**
	 * (x, y) becomes (x cos - y sin, x sin + y cos).
	 */
	public final void rotateInto(int x, int y, FixedVector out) {
		// Products are taken in long so a 16-bit factor cannot overflow int; the >> 16 returns the
		// input's scale.
		out.x = (int)(((long)x * cos - (long)y * sin) >> 16);
		out.y = (int)(((long)x * sin + (long)y * cos) >> 16);
	}
}
