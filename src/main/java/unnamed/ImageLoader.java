package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

	/**
	 * The image of the resource "/" + name + ".png", or null when it cannot be read.
	 */
	public static Image load(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A script's steps: each moves its body by a vector and turns it by an angle over a duration
	 * (fixed seconds).
	 */
	private int stepCount;

	private int[] durations;

	private FixedVector[] moves;

	private int[] turns;

	private ImageLoader() {
	}

	public ImageLoader(ImageLoader source) {
		stepCount = source.stepCount;
		durations = new int[stepCount];
		moves = new FixedVector[stepCount];
		turns = new int[stepCount];
		for (int i = 0; i < stepCount; ++i) {
			durations[i] = source.durations[i];
			moves[i] = new FixedVector(source.moves[i]);
			turns[i] = source.turns[i];
		}
	}

	/**
	 * Layout: the step count as a byte, then for each step its duration as a fixed value, its move
	 * as a vector and its turn as an angle. Formats above 1792 add one extension after the steps.
	 */
	public static ImageLoader read(PhysResource reader) {
		ImageLoader script = new ImageLoader();
		// A negative count byte, including -1 past the end of the data, gives a script with no
		// steps.
		script.stepCount = Math.max(reader.readByte(), 0);
		script.durations = new int[script.stepCount];
		script.moves = new FixedVector[script.stepCount];
		script.turns = new int[script.stepCount];
		for (int i = 0; i < script.stepCount; ++i) {
			script.durations[i] = reader.readFixed();
			script.moves[i] = reader.readVector();
			script.turns[i] = reader.readAngle();
		}
		if (reader.getVersion() > 1792) {
			reader.beginExtension();
		}
		return script;
	}

	/**
	 * Drives the body of binding through the part of the script that one time step covers, from
	 * step pool.jointX[binding] at time pool.jointY[binding] into it, and moves that place on; past
	 * the last step it starts over. The body gets the speed and spin of that motion; one that is
	 * not active is moved by it here, an active one moves by it in the world's step.
	 */
	final void apply(int binding, ContactPool pool) {
		if (stepCount == 0) {
			return;
		}
		Sprite body = pool.jointBodies[binding];
		int step = pool.jointX[binding];
		int time = pool.jointY[binding];
		long moveX = 0;
		long moveY = 0;
		long turn = 0;
		int left = ContactPool.timeStep;
		// Steps without duration are passed over, but one round of them at most.
		for (int passed = 0; left > 0 && passed <= stepCount; ) {
			if (step >= stepCount) {
				step = 0;
			}
			// part is zero or negative for a zero duration or a time already past it; such a step
			// only advances.
			int part = Math.min(left, durations[step] - time);
			if (part > 0) {
				// Products in long. A move of 40960 over duration 4096 with part 2048 adds 20480.
				moveX += (long)moves[step].x * part / durations[step];
				moveY += (long)moves[step].y * part / durations[step];
				turn += (long)turns[step] * part / durations[step];
				time += part;
				left -= part;
				passed = 0;
			}
			if (time >= durations[step]) {
				time = 0;
				++step;
				++passed;
			}
		}
		// Wraps to step 0, so a finished last step starts over at the next call.
		pool.jointX[binding] = step >= stepCount ? 0 : step;
		pool.jointY[binding] = time;
		// The step's move divided by the step length gives a 12-bit speed per second.
		body.velocity.set((int)((moveX << 12) / ContactPool.timeStep), (int)((moveY << 12) / ContactPool.timeStep));
		// Positive spin turns the angle down.
		body.spin = (int)(-(turn << 12) / ContactPool.timeStep);
		if (!body.active) {
			body.position.x += (int)moveX;
			body.position.y += (int)moveY;
			body.setAngle(body.angle + (int)turn);
		}
	}
}
