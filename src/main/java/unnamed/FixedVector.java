package unnamed;

/**
 * Vector in 12-bit fixed point (4096 == 1.0); whole pixels are shifted up by 12.
 */
public final class FixedVector {

	public int x;

	public int y;

	public FixedVector() {
	}

	public FixedVector(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public FixedVector(FixedVector v) {
		this(v.x, v.y);
	}

	/**
	 * Whole units in, so fromInts(3, 0) holds x = 12288.
	 */
	public static FixedVector fromInts(int x, int y) {
		return new FixedVector(x << 12, y << 12);
	}

	public final int getX() {
		return x >> 12;
	}

	public final int getY() {
		return y >> 12;
	}

	public final void set(FixedVector v) {
		x = v.x;
		y = v.y;
	}

	public final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void setDifference(FixedVector a, FixedVector b) {
		x = a.x - b.x;
		y = a.y - b.y;
	}

	public final void subtract(FixedVector v) {
		x -= v.x;
		y -= v.y;
	}

	/**
	 * Adds v times the 12-bit fraction f.
	 */
	public final void addScaled(FixedVector v, long f) {
		// f is long, so v.x * f is computed in long and does not overflow before the shift.
		x += (int)(v.x * f >> 12);
		y += (int)(v.y * f >> 12);
	}

	/**
	 * Multiplies by a whole number.
	 */
	public final void scale(int f) {
		x *= f;
		y *= f;
	}

	/**
	 * Multiplies by a 12-bit fraction, so scale(2048L) halves.
	 */
	public final void scale(long f) {
		// The argument's type picks the overload: scale(2) doubles, but scale(2L) multiplies by
		// 2/4096.
		x = (int)(x * f >> 12);
		y = (int)(y * f >> 12);
	}

	/**
	 * Sets the length to 4096; a zero vector stays zero.
	 */
	public final void normalize() {
		int length = length();
		if (length != 0) {
			// Shifting up in long keeps 12 bits of fraction. (12288, 16384) with length 20480
			// becomes (2457, 3276).
			x = (int)(((long)x << 12) / length);
			y = (int)(((long)y << 12) / length);
		}
	}

	/**
	 * Turns the vector a quarter turn: (x, y) becomes (-y, x).
	 */
	public final void makePerpendicular() {
		int t = x;
		x = -y;
		y = t;
	}

	public final int length() {
		// Uses double so the squares of large coordinates do not overflow; the result is truncated
		// towards zero.
		return (int)Math.sqrt((double)x * x + (double)y * y);
	}

	/**
	 * Squared length in 12-bit fixed point.
	 */
	public final long lengthSquared() {
		return ((long)x * x + (long)y * y) >> 12;
	}

	/**
	 * Squared length in whole units squared.
	 */
	public final long integerLengthSquared() {
		return ((long)x * x + (long)y * y) >> 24;
	}

	/**
	 * Crosses with a 24-bit spin: (x, y) becomes (y * s, -x * s), the velocity of this offset on a
	 * body spinning at s.
	 */
	public final void perpScale(long s) {
		int t = x;
		// A 24-bit spin times a 12-bit offset, shifted down by 24, leaves a 12-bit velocity.
		x = (int)(y * s >> 24);
		y = (int)(-t * s >> 24);
	}

	public final void clampMax(int max) {
		x = Math.min(x, max);
		y = Math.min(y, max);
	}

	public final void clampMin(int min) {
		x = Math.max(x, min);
		y = Math.max(y, min);
	}

	/**
	 * True when this point lies on the side of the line a to b that makePerpendicular of b - a
	 * points away from.
	 */
	public final boolean contains(FixedVector a, FixedVector b) {
		// Cross product in long; a point exactly on the line is not contained.
		return (long)(b.x - a.x) * (y - a.y) - (long)(b.y - a.y) * (x - a.x) < 0;
	}

	/**
	 * When the segments a-b and c-d cross, writes the crossing point into out and returns true.
	 */
	public static boolean intersect(FixedVector a, FixedVector b, FixedVector c, FixedVector d, FixedVector out) {
		double rx = b.x - a.x;
		double ry = b.y - a.y;
		double sx = d.x - c.x;
		double sy = d.y - c.y;
		double denominator = rx * sy - ry * sx;
		// Parallel or zero-length segments report no crossing, even where they overlap.
		if (denominator == 0) {
			return false;
		}
		double t = ((c.x - a.x) * sy - (c.y - a.y) * sx) / denominator;
		double u = ((c.x - a.x) * ry - (c.y - a.y) * rx) / denominator;
		if (t < 0 || t > 1 || u < 0 || u > 1) {
			return false;
		}
		out.set(a.x + (int)(t * rx), a.y + (int)(t * ry));
		return true;
	}
}
