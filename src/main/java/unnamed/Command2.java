/*
 * Builds commands that tie a body, a polygon shape and a controller to an integer kind and four
 * integer parameters. A command comes either from a resource stream through read or from remap,
 * which copies one. read fills the fields in stream order and resolves byte references against the
 * pool's bodies, shapes and constraints. remap swaps body references for entries of a new sprite
 * array, chosen by each body's index.
 */
package unnamed;

import java.util.Vector;

// Action bound to a body, a shape and a controller; kind 5 carries a body read from the stream as its payload.
public final class Command2 {

	private int kind;

	int slot;

	private boolean trackHistory;

	private int paramA;

	private int paramB;

	private int paramC;

	private int paramD;

	private Object payload;

	private Sprite target;

	private Polygon source;

	private Controller behavior;

	private Vector history;

	private Extension extension;

	private static Rotation rotation;

	private static FixedVector scratchA;

	private static FixedVector scratchB;

	/**
	 * All four parameters end up zero whatever the kind, and the ignored arguments never reach the
	 * fields, so callers must set the parameters afterwards, as the copy constructor does.
	 */
	private Command2(Sprite target, Polygon source, Controller behavior, int kind, int ignoredA, int ignoredB, int ignoredC, int ignoredD, Object payload) {
		this.trackHistory = false;
		this.history = null;
		this.extension = null;
		this.slot = -1;
		this.kind = kind;
		this.payload = payload;
		switch (kind) {
			case 1:
				paramA = 0;
				paramB = 0;
				break;

			case 2:
			case 3:
				paramA = 0;
				paramB = 0;
				break;

			case 6:
				paramA = 0;
				paramB = 0;
				break;

			default:
				paramA = 0;
				paramB = 0;
				paramC = 0;
				paramD = 0;
				break;
		}
		this.target = target;
		this.source = source;
		this.behavior = behavior;
	}

	private Command2(Command2 source, Sprite[] sprites) {
		// The target and a Sprite payload are looked up in sprites by their index. A null array, a
		// null target or a negative payload index keeps the original reference.
		this(sprites == null || source.target == null ? source.target : sprites[source.target.index], source.source, source.behavior, source.kind, 0, 0, 0, 0, source.payload == null || !(source.payload instanceof Sprite) || sprites == null || ((Sprite)source.payload).index < 0 ? source.payload : sprites[((Sprite)source.payload).index]);
		paramA = source.paramA;
		paramB = source.paramB;
		paramC = source.paramC;
		paramD = source.paramD;
		if (source.extension != null) {
			extension = source.extension.copy();
		}
		setTrackHistory(source.trackHistory);
	}

	private Command2(int kind) {
		trackHistory = false;
		history = null;
		extension = null;
		slot = -1;
		this.kind = kind;
	}

	public final Command2 remap(Sprite[] sprites) {
		return new Command2(this, sprites);
	}

	public static Command2 read(PhysResource reader, ContactPool pool, Extension extension) {
		int kind = reader.readByte();
		int version = reader.getVersion();
		// Older streams, whose masked version is below 1024, carry an extra byte here that is
		// skipped. Newer streams instead carry the history flag and a controller reference.
		if ((version & 0xff00) < 1024) {
			reader.readByte();
		}
		Command2 command = new Command2(kind);
		if ((version & 0xff00) >= 1024) {
			command.setTrackHistory(reader.readByte() > 0);
		}
		int refA;
		// A reference byte of 255 means none, and the field then stays null.
		if ((refA = reader.readByte()) >= 0 && refA != 255) {
			command.target = pool.getBodies()[refA];
		}
		int refB;
		if ((refB = reader.readByte()) >= 0 && refB != 255) {
			command.source = (Polygon)pool.getTransform().getShapes().elementAt(refB);
		}
		int refC;
		if ((version & 0xff00) >= 1024 && (refC = reader.readByte()) >= 0 && refC != 255) {
			command.behavior = pool.getConstraints()[refC];
		}
		command.paramA = reader.readInt();
		command.paramB = reader.readInt();
		command.paramC = reader.readInt();
		command.paramD = reader.readInt();
		// The nested body resolves its shape from the same shape list that supplied source.
		if (command.kind == 5) {
			command.payload = Sprite.read(reader, pool.transform.getShapes(), extension);
		}
		// This check uses the raw version rather than the masked one, and beginExtension runs
		// whether or not an extension factory was passed.
		if (reader.getVersion() > 1792) {
			reader.beginExtension();
			if (extension != null) {
				command.extension = extension.newInstance();
			}
		}
		return command;
	}

	/**
	 * history is a fresh empty Vector when enabled and null otherwise, so a copied command never
	 * shares history entries with its source.
	 */
	private void setTrackHistory(boolean enable) {
		trackHistory = enable;
		if (enable) {
			history = new Vector();
		} else {
			history = null;
		}
	}

	static {
		rotation = new Rotation();
		scratchA = new FixedVector();
		scratchB = new FixedVector();
	}
}
