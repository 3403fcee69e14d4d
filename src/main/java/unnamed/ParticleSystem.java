/*
 * Particles are spawned at random points on the segment from startPoint to endPoint, optionally
 * carried along by an anchor body. update integrates them, and applyForce and resolveConstraint
 * push them around. A slot whose lifetime is zero or below is free. update fills free slots first,
 * then moves and ages live ones, then insertion-sorts so live particles sit at the front in x
 * order. Values are 12-bit fixed point, with 4096 meaning 1.0. read builds a system from a stream,
 * and copyRemapped clones one with its anchor pointed into a new sprite array.
 */
package unnamed;

import java.util.Random;

// Particle emitter: keeps particle positions, previous positions (Verlet) and remaining lifetimes in parallel arrays,
// moves live particles every update and keeps them sorted by x.
public final class ParticleSystem {

	private int spawnRate;

	private int spawnRateVariance;

	/**
	 * Per-update spawn budget, equal to spawnRate times the pool time step. For example, with
	 * spawnRate 4096 and a time step of 2048, the first update spawns one particle (accumulator 0
	 * to 4096), drains to 2048 and spawns none on the next update, so one particle is spawned
	 * every two updates.
	 */
	private int spawnLimit;

	private int spawnLimitVariance;

	/**
	 * Grows by 4096 for each spawned particle and drains by about spawnLimit each update, which
	 * caps how many particles spawn per step.
	 */
	private int spawnAccumulator;

	private int lifetimeBase;

	private int lifetimeVariance;

	/**
	 * Capacity of the parallel arrays, not the number of live particles.
	 */
	protected int count;

	private int restitution;

	private int forceScale;

	private int velocityDamping;

	private Sprite anchor;

	private FixedVector startPoint;

	private FixedVector endPoint;

	/**
	 * When true, the spawn segment is only offset by the anchor's position and the anchor's angle
	 * is not added to the launch angle. When false, the segment is rotated by the anchor.
	 */
	private boolean relative;

	private int speedBase;

	private int speedVariance;

	private int angleBase;

	private int angleVariance;

	boolean enabled;

	protected int[] posX;

	protected int[] posY;

	protected int[] prevX;

	protected int[] prevY;

	/**
	 * Remaining updates for each slot, where zero or below marks the slot as free.
	 */
	protected short[] lifetime;

	private Random random;

	private static Rotation rotation;

	private static FixedVector scratchA;

	private static FixedVector scratchB;

	private Extension extension;

	private ParticleSystem(int count) {
		this();
		allocate(count);
	}

	/**
	 * Copies the settings but not the particle state. The arrays are newly allocated, so every
	 * slot of the copy starts free, while startPoint and endPoint are shared with the source.
	 */
	private ParticleSystem(ParticleSystem source) {
		this(source.count);
		this.spawnRate = source.spawnRate;
		this.spawnLimit = source.spawnLimit;
		this.spawnRateVariance = source.spawnRateVariance;
		this.spawnLimitVariance = source.spawnLimitVariance;
		this.lifetimeBase = source.lifetimeBase;
		this.lifetimeVariance = source.lifetimeVariance;
		this.anchor = source.anchor;
		this.startPoint = source.startPoint;
		this.endPoint = source.endPoint;
		this.relative = source.relative;
		this.speedBase = source.speedBase;
		this.speedVariance = source.speedVariance;
		this.angleBase = source.angleBase;
		this.angleVariance = source.angleVariance;
		this.restitution = source.restitution;
		this.forceScale = source.forceScale;
		this.velocityDamping = source.velocityDamping;
		if (source.extension != null) {
			this.extension = source.extension.copy();
		}
	}
	
	private ParticleSystem() {
		this.spawnRate = 4096;
		this.spawnRateVariance = 0;
		this.spawnLimit = (int)((long)ContactPool.getTimeStep() * spawnRate) >> 12;
		this.spawnLimitVariance = (int)((long)ContactPool.getTimeStep() * spawnRateVariance) >> 12;
		this.spawnAccumulator = 0;
		this.lifetimeBase = 0;
		this.lifetimeVariance = 0;
		this.count = 0;
		this.restitution = 2048;
		this.forceScale = 4096;
		this.velocityDamping = 0;
		this.speedBase = 4096;
		this.speedVariance = 0;
		this.angleBase = 0;
		this.angleVariance = 0;
		this.enabled = true;
		this.random = new Random();
		this.extension = null;
	}

	public final ParticleSystem copyRemapped(Sprite[] sprites) {
		ParticleSystem copy = new ParticleSystem(this);
		if (anchor != null) {
			if (sprites != null) {
				copy.anchor = sprites[anchor.index];
			} else {
				copy.anchor = anchor;
			}
		}
		return copy;
	}

	/**
	 * Returns the first slot at or after cursor whose lifetime is zero or below, or -1 when every
	 * remaining slot is live.
	 */
	private final int findFreeSlot(int cursor) {
		while (cursor < count) {
			if (lifetime[cursor] > 0) {
				cursor++;
			} else {
				return cursor;
			}
		}
		return -1;
	}

	public final void update() {
		int slot = findFreeSlot(0);
		while (spawnAccumulator < spawnLimit && slot != -1) {
			// The 12 random bits minus 2048 span -2048 to 2047, so the lifetime is the base plus
			// the variance times a factor in [-0.5, 0.5).
			int life = lifetimeBase + ((int)((long)((random.nextInt() & 0xfff) - 2048) * lifetimeVariance) >> 12);
			// The lifetime is converted to a count of updates by multiplying by
			// ContactPool.maxStepValue and dropping 24 fractional bits.
			lifetime[slot] = (short)((int)((long)life * (int)ContactPool.maxStepValue >> 12 >> 12));
			// Random fraction along the spawn segment, from 0 to 4095/4096.
			long frac = random.nextInt() & 0xfff;
			if (anchor == null) {
				posX[slot] = startPoint.x + (int)((frac * (endPoint.x - startPoint.x)) >> 12);
				posY[slot] = startPoint.y + (int)((frac * (endPoint.y - startPoint.y)) >> 12);
			} else if (relative) {
				posX[slot] = anchor.position.x + startPoint.x + ((int)(frac * (endPoint.x - startPoint.x)) >> 12);
				posY[slot] = anchor.position.y + startPoint.y + ((int)(frac * (endPoint.y - startPoint.y)) >> 12);
			} else {
				// In the non-relative case the segment point is rotated by the anchor's rotation
				// before it is placed at the anchor's position.
				scratchA.set(startPoint.x + (int)((frac * (endPoint.x - startPoint.x)) >> 12), startPoint.y + (int)((frac * (endPoint.y - startPoint.y)) >> 12));
				anchor.getRotation().rotate(scratchA, scratchB);
				posX[slot] = scratchB.x + anchor.position.x;
				posY[slot] = scratchB.y + anchor.position.y;
			}
			int angle = angleBase + (int)((long)angleVariance * ((random.nextInt() & 0xfff) - 2048) >> 12);
			if (!relative && anchor != null) {
				angle += anchor.angle;
			}
			rotation.setAngle(Trig.wrapAngle(angle));
			long jitter = (random.nextInt() & 0xfff) - 2048;
			// The speed, with its own random jitter, is passed as an x component with zero y and
			// rotated by the launch angle into scratchA.
			rotation.rotateInto(speedBase + (int)(jitter * speedVariance >> 12), 0, scratchA);
			if (anchor != null) {
				// Particles inherit the anchor's velocity.
				scratchA.x += anchor.velocity.x;
				scratchA.y += anchor.velocity.y;
			}
			// Verlet integration stores velocity implicitly, so setting the previous position one
			// step's displacement behind gives the particle that velocity on the next update.
			scratchA.scale((long)ContactPool.timeStep);
			prevX[slot] = posX[slot] - scratchA.x; 
			prevY[slot] = posY[slot] - scratchA.y;
			spawnAccumulator += 4096;
			slot = findFreeSlot(slot);
		}
		int jitter = (random.nextInt() & 0xfff) - 2048;
		// Drains one step's budget, shifted by jitter scaled by spawnLimitVariance, and clamps at
		// zero so the accumulator never goes negative.
		spawnAccumulator = Math.max(0, spawnAccumulator - spawnLimit - ((int)((long)jitter * spawnLimitVariance) >> 12));
		// velocityDamping of 0 keeps the full displacement. For example, 410 keeps
		// (4096-410)/4096, about 90% of the last step's motion.
		int damping = 4096 - velocityDamping;
		int i = 0;
		while (i < count) {
			if (lifetime[i] > 0) {
				int oldX = posX[i];
				int oldY = posY[i];
				if (damping != 4096) {
					posX[i] += (int)((long)damping * (posX[i] - prevX[i])) >> 12;
					posY[i] += (int)((long)damping * (posY[i] - prevY[i])) >> 12;
				} else {
					posX[i] += posX[i] - prevX[i];
					posY[i] += posY[i] - prevY[i];
				}
				prevX[i] = oldX;
				prevY[i] = oldY;
				lifetime[i]--;
			}
			i++;
		}
		// Insertion sort by x in which free slots count as greater than any live one. All five
		// arrays shift together so they stay aligned.
		i = 1;
		while (i < count) {
			if (lifetime[i] > 0) {
				int x = posX[i];
				int y = posY[i];
				short lt = lifetime[i];
				int px = prevX[i];
				int py = prevY[i];
				int j = i - 1;
				while (j >= 0 && (posX[j] > x || lifetime[j] <= 0)) {
					posX[j + 1] = posX[j];
					posY[j + 1] = posY[j];
					lifetime[j + 1] = lifetime[j];
					prevX[j + 1] = prevX[j];
					prevY[j + 1] = prevY[j];
					j--;
				}
				posX[j + 1] = x;
				posY[j + 1] = y;
				lifetime[j + 1] = lt;
				prevX[j + 1] = px;
				prevY[j + 1] = py;
			}
			i++;
		}
	}

	public final void applyForce(FixedVector force, int dt) {
		// dt squared times forceScale, with 24 bits removed, gives the displacement factor. For
		// example, dt 4096 and forceScale 4096 give 4096, so each live particle moves by the force
		// vector itself.
		int scale = (int)((long)dt * dt * forceScale >> 24);
		int i = 0;
		while (i < count) {
			if (lifetime[i] > 0) {
				posX[i] += (int)((long)scale * force.x) >> 12;
				posY[i] += (int)((long)scale * force.y) >> 12;
			}
			i++;
		}
	}

	/**
	 * Both the position and the previous position move back by normal, so the correction adds no
	 * velocity. Adding the projection p of the velocity onto the unit normal to prev removes the
	 * normal part, and subtracting restitution times p from pos reverses it, giving v - (1 + r)p.
	 * The default 2048 bounces at half speed.
	 */
	protected final void resolveConstraint(FixedVector normal, int slot) {
		posX[slot] -= normal.x;
		posY[slot] -= normal.y;
		prevX[slot] -= normal.x;
		prevY[slot] -= normal.y;
		normal.normalize();
		scratchB.set(posX[slot] - prevX[slot], posY[slot] - prevY[slot]);
		scratchA.set(normal);
		scratchA.scale((long)scratchB.x * normal.x + (long)scratchB.y * normal.y >> 12);
		prevX[slot] += scratchA.x;
		prevY[slot] += scratchA.y;
		scratchA.scale((long)restitution);
		posX[slot] -= scratchA.x;
		posY[slot] -= scratchA.y;
	}

	public final Sprite getAnchor() {
		return anchor;
	}

	/**
	 * Arrays are reallocated only when the capacity changes, and new arrays start with every
	 * lifetime at 0, meaning every slot is free.
	 */
	private void allocate(int capacity) {
		if (count != capacity) {
			count = capacity;
			posX = new int[capacity];
			posY = new int[capacity];
			prevX = new int[capacity];
			prevY = new int[capacity];
			lifetime = new short[capacity];
		}
	}

	/**
	 * Fields are read in a fixed order, so any change in that order breaks loading. The spawn
	 * limits are derived here from the time step in force at load.
	 */
	public static ParticleSystem read(PhysResource stream, ContactPool pool, Extension loader) {
		ParticleSystem system = new ParticleSystem();
		system.anchor = pool.findBody(stream.readByte());
		system.relative = stream.readByte() != 0;
		system.startPoint = stream.readVector();
		system.endPoint = stream.readVector();
		int angleBase = stream.readInt();
		int angleVariance = stream.readInt();
		system.angleBase = angleBase;
		system.angleVariance = angleVariance;
		int speedBase = stream.readInt();
		int speedVariance = stream.readInt();
		system.speedBase = speedBase;
		system.speedVariance = speedVariance;
		int spawnRate = stream.readInt();
		int spawnVariance = stream.readInt();
		system.spawnRate = spawnRate;
		system.spawnLimit = (int)((long)ContactPool.getTimeStep() * spawnRate) >> 12;
		system.spawnRateVariance = spawnVariance;
		system.spawnLimitVariance = (int)((long)ContactPool.getTimeStep() * spawnVariance) >> 12;
		int lifetimeBase = stream.readInt();
		int lifetimeVariance = stream.readInt();
		system.lifetimeBase = lifetimeBase;
		system.lifetimeVariance = lifetimeVariance;
		system.allocate(stream.readShort());
		int restitution = stream.readInt();
		system.restitution = restitution;
		int forceScale = stream.readInt();
		system.forceScale = forceScale;
		int damping = stream.readInt();
		system.velocityDamping = damping;
		if (stream.getVersion() > 1792) {
			stream.beginExtension();
			if (loader != null) {
				system.extension = loader.newInstance();
			}
		}
		return system;
	}

	static {
		rotation = new Rotation();
		scratchA = new FixedVector();
		scratchB = new FixedVector();
	}
}
