package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a world file from a class-path resource. Layout, all big-endian:
 * <ul>
 * <li>the version, an unsigned 16-bit value (0x0A00 for the current format), then the data;</li>
 * <li>byte: one signed byte; short: 16 bits; int: 32 bits;</li>
 * <li>fixed: an int in 12-bit fixed point (4096 == 1.0); angle: an int in 24-bit radians;</li>
 * <li>vector: two fixed values, x then y;</li>
 * <li>extension: one int that versions above 1536 (bodies, shapes) or 1792 (the other objects)
 * put after an object; it is read and dropped.</li>
 * </ul>
 * Past the end of the data every byte reads as -1 and every other value as 0.
 */
public final class PhysResource {

	private DataInputStream in;

	private int version;

	public PhysResource(String resourcePath) {
		in = new DataInputStream(getClass().getResourceAsStream(resourcePath));
		try {
			version = in.readUnsignedShort();
		} catch (IOException e) {
			// An unreadable version reads as 0, below both extension thresholds.
			version = 0;
		}
	}

	public final int getVersion() {
		return version;
	}

	public final int readByte() {
		try {
			int value = in.read();
			// The cast keeps the sign, so a stored 0xFF and the end of the data both read as -1.
			return value < 0 ? -1 : (byte)value;
		} catch (IOException e) {
			return -1;
		}
	}

	public final int readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			return 0;
		}
	}

	public final int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			return 0;
		}
	}

	public final int readFixed() {
		return readInt();
	}

	public final int readAngle() {
		return readInt();
	}

	public final FixedVector readVector() {
		// x is read first, as the file stores x before y.
		int x = readFixed();
		return new FixedVector(x, readFixed());
	}

	public final void beginExtension() {
		readInt();
	}

	public final void finish() {
		try {
			in.close();
		} catch (IOException e) {
		}
	}
}
