package unnamed;

// SKELETON: to be written.
public final class Link {

	int segmentCount;

	FixedVector[] segmentStarts = new FixedVector[0];

	FixedVector[] segmentEnds = new FixedVector[0];

	short[] segmentValues = new short[0];

	public Link() {
	}

	public Link(Link source) {
	}

	public static Link read(PhysResource reader) {
		return new Link();
	}

	final void addSegment(FixedVector start, FixedVector end, short value) {
	}

	final void beginFrame() {
	}

	final void collideBody(ContactPool pool, Sprite body) {
	}

	final void endFrame() {
	}

	final void collideParticles(ParticleSystem particles) {
	}

	final Contact findContact(Sprite body, int part, int side) {
		return null;
	}

	final void addContact(Contact contact) {
	}

	final Sprite getOther() {
		return null;
	}
}
