package unnamed;

/**
 * Angles are radians in 24-bit fixed point, so a full turn is 2 * pi * 2^24.
 */
public final class Trig {

	/**
	 * 2 * pi * 2^24, rounded.
	 */
	static final int FULL_TURN = 105414357;

	private Trig() {
	}

	public static int wrapAngle(int angle) {
		// Java's % keeps the sign, so negatives are moved up into 0 to FULL_TURN - 1.
		angle %= FULL_TURN;
		return angle < 0 ? angle + FULL_TURN : angle;
	}
}
