package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a world file in PhysResource's layout into the test class path and reads it back.
 * Lengths and positions are given in pixels, times in seconds, angles in radians.
 */
final class WorldFile {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	private final DataOutputStream out = new DataOutputStream(bytes);

	WorldFile(int version) {
		// Every file starts with its version as a short.
		s(version);
	}

	/** The current format (0x0A00), starting with gravity g pixels/s^2 downwards, no damping. */
	static WorldFile world(double g) {
		// Section 7 holds the gravity vector, then the two damping values.
		return new WorldFile(0x0A00).b(7).v(0, g).fx(0).fx(0).i(0);
	}

	WorldFile b(int value) {
		return write(1, value);
	}

	WorldFile s(int value) {
		return write(2, value);
	}

	WorldFile i(int value) {
		return write(4, value);
	}

	/** A 12-bit fixed value. */
	WorldFile fx(double value) {
		// 4096 = 2^12, so 1.5 is written as 6144.
		return i((int)Math.round(value * 4096));
	}

	/** A 24-bit angle. */
	WorldFile angle(double radians) {
		// There are 2^24 units to a radian.
		return i((int)Math.round(radians * 16777216));
	}

	WorldFile v(double x, double y) {
		return fx(x).fx(y);
	}

	/** A polygon: vertices as x, y pairs, then restitution and friction; mass 1. */
	WorldFile polygon(double restitution, double friction, double... xy) {
		i(xy.length / 2);
		for (int k = 0; k < xy.length; k += 2) {
			v(xy[k], xy[k + 1]);
		}
		return fx(restitution).fx(friction).fx(1).i(0);
	}

	/** A w x h box about its origin, its edges' outer normals from makePerpendicular. */
	WorldFile box(double w, double h, double restitution, double friction) {
		return polygon(restitution, friction, -w / 2, -h / 2, -w / 2, h / 2, w / 2, h / 2, w / 2, -h / 2);
	}

	WorldFile ball(double radius, double restitution, double friction) {
		// Written as a polygon with the single vertex (0, radius).
		return polygon(restitution, friction, 0, radius);
	}

	/** A body: flags bit 0 active, bit 1 turning. */
	WorldFile body(double x, double y, double vx, double vy, double spin, int shape, int flags) {
		return v(x, y).v(vx, vy).angle(0).angle(spin).b(shape).b(flags).s(0).i(0);
	}

	WorldFile segment(double x0, double y0, double x1, double y1, int value) {
		return v(x0, y0).v(x1, y1).s(value);
	}

	/** Ends the file and reads it as a world. */
	ContactPool read(String name) {
		// A byte of -1 (0xFF) ends the sections.
		b(-1);
		return ContactPool.readWorld(new PhysResource(save(name)));
	}

	String save(String name) {
		try {
			// Written into the directory the test classes load from, so the returned name finds it
			// on the class path. This throws if that location is not a directory.
			File file = new File(new File(WorldFile.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name + ".phy");
			FileOutputStream stream = new FileOutputStream(file);
			stream.write(bytes.toByteArray());
			stream.close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return "/" + name + ".phy";
	}

	/** The length of one step in seconds. */
	static final double DT = ContactPool.timeStep / 4096.0;

	static void step(ContactPool world, int steps) {
		for (int k = 0; k < steps; ++k) {
			world.step();
		}
	}

	/** A 12-bit fixed value in pixels (or pixels a second). */
	static double px(int value) {
		return value / 4096.0;
	}

	/** A 24-bit angle or spin in radians, the angle taken within -pi to pi. */
	static double rad(int value) {
		double radians = value / 16777216.0;
		// Raw angles above pi come back negative: 3pi/2 reads as -pi/2.
		return radians > Math.PI ? radians - 2 * Math.PI : radians;
	}

	/** A private field of a world or of one of its parts. */
	static Object field(Object owner, String name) {
		try {
			// getDeclaredField searches only the owner's own class, not its superclasses.
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private WorldFile write(int size, int value) {
		try {
			if (size == 1) {
				// DataOutputStream writes big-endian and keeps only the low 8 or 16 bits, so -1
				// becomes 0xFF.
				out.writeByte(value);
			} else if (size == 2) {
				out.writeShort(value);
			} else {
				out.writeInt(value);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}
}
