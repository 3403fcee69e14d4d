package unnamed;

// SKELETON: to be written.
public final class Contact {

	Sprite bodyA;

	Sprite bodyB;

	int featureA;

	int featureB;

	boolean pooled;

	boolean ignored;

	boolean marked;

	public Contact(FixedVector normal, Sprite a, int partA, Sprite b, int partB) {
		init(normal, a, partA, b, partB);
	}

	public Contact(FixedVector pointA, FixedVector pointB, Sprite a, Sprite b) {
	}

	final void init(FixedVector normal, Sprite a, int partA, Sprite b, int partB) {
		bodyA = a;
		featureA = partA;
		bodyB = b;
		featureB = partB;
	}

	final void reset() {
	}

	final void clear() {
	}

	final void addPoint(FixedVector point, int depth, boolean onA) {
	}

	final void addPointB(FixedVector point, int depth, boolean onA) {
	}

	final void prepare() {
	}

	final void solveVelocity() {
	}

	final void preparePosition(int dt) {
	}

	final long solvePosition() {
		return 0;
	}

	final boolean involves(Sprite sprite) {
		return bodyA == sprite || bodyB == sprite;
	}

	static void sortContacts(Contact[] contacts, int count) {
	}

	static void applySegments(Contact[] contacts, int count, Link link) {
	}
}
