package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.WorldFile.DT;
import static unnamed.WorldFile.field;
import static unnamed.WorldFile.px;
import static unnamed.WorldFile.rad;
import static unnamed.WorldFile.step;

import java.util.Vector;

import org.junit.Test;

/**
 * Particles (section 8), scripts (4), copying a world with every section, and the versions
 * readWorld takes.
 */
public class WorldTest {

	/**
	 * An emitter with no anchor at (100, 50): straight down at 50 px/s, 10 a second, living 8 s,
	 * room for 100, bounce 0.5, full gravity. A floor segment lies at y = 150.
	 */
	private static WorldFile emitter(WorldFile file) {
		// Section 8 with one emitter and -1 for no anchor body. The angle pi / 2 points straight
		// down, since y grows downwards.
		return file.b(8).b(1).b(-1).b(0).v(100, 50).v(100, 50).angle(Math.PI / 2).angle(0).fx(50).fx(0)
				.fx(10).fx(0).fx(8).fx(0).s(100).fx(0.5).fx(1).fx(0).i(0);
	}

	@Test
	public void emitterSpawnsAtItsRateMovesAndAgesParticlesAndASegmentStopsThem() {
		ContactPool world = emitter(WorldFile.world(100).b(6).s(1).segment(0, 150, 200, 150, 0).i(0)).read("particles");
		ParticleSystem particles = (ParticleSystem)((Vector)field(world, "listeners")).elementAt(0);
		for (int k = 1; k <= 200; ++k) {
			world.step();
			int live = 0;
			for (int i = 0; i < particles.count; ++i) {
				if (particles.lifetime[i] > 0) {
					++live;
					// Between two steps a particle may be one step's fall past the floor.
					assertTrue(px(particles.posY[i]) < 153);
				}
			}
			if (k == 10) {
				// The first one has flown 10 steps: 50 px/s plus gravity.
				double t = 10 * DT;
				// Speed is updated before position, so gravity adds g * DT^2 * (1 + ... + 10) = g
				// * t * (t + DT) / 2.
				assertEquals(50 + 50 * t + 100 * t * (t + DT) / 2, px(particles.posY[0]), 0.5);
			}
			if (k == 40 || k == 200) {
				// Having k / 2 live after k steps at 10 a second makes a step 0.05 s. Eight
				// seconds of life then caps the live count at 80.
				assertEquals(Math.min(k / 2, 80), live, 1);
			}
		}
		// Those flying for 5 s or more have come to rest on the floor.
		for (int i = 0; i < particles.count; ++i) {
			// lifetime counts down in steps from 160, so above 60 means fewer than 100 steps (5 s)
			// flown.
			assertTrue(particles.lifetime[i] <= 0 || particles.lifetime[i] > 60 || px(particles.posY[i]) > 149);
		}
	}

	/** A world's angular damping slows a body's spin and its linear damping its motion. */
	@Test
	public void angularDampingSlowsSpinAndLinearDampingMotion() {
		// Angular damping is 96 / 4096, linear damping 0, and there is no gravity.
		ContactPool world = new WorldFile(0x0A00).b(7).v(0, 0).fx(96 / 4096.0).fx(0).i(0)
				.b(1).b(1).box(20, 20, 0, 0.5).b(0)
				.b(2).b(1).body(100, 100, 50, 0, 1, 0, 3)
				.read("damping");
		step(world, 10);
		Sprite box = world.findBody(0);
		// Each step keeps (4096 - 96) / 4096 of the spin, so 1 rad/s becomes about 0.79 after 10
		// steps.
		assertEquals(Math.pow(4000 / 4096.0, 10), box.spin / 16777216.0, 0.001);
		assertEquals(50, px(box.velocity.x), 0.01);
	}

	/**
	 * Step 1 moves the body 40 px right in 20 time steps, step 2 moves it 20 px down and turns it
	 * a quarter turn in 10; then the script starts over.
	 */
	@Test
	public void scriptBodyFollowsItsStepsThenStartsOver() {
		ContactPool world = WorldFile.world(100)
				.b(1).b(1).box(20, 20, 0, 0.5).b(0)
				.b(2).b(1).body(100, 100, 0, 0, 0, 0, 0)
				.b(4).b(1).b(2).fx(20 * DT).v(40, 0).angle(0).fx(10 * DT).v(0, 20).angle(Math.PI / 2).i(0).b(1).b(0).b(0)
				.read("script");
		Sprite body = world.findBody(0);
		// After 10 of the first move's 20 steps the body is halfway. The script ends at 30 steps
		// and starts over; 50 ends the second round's first move, and 55 is halfway through its
		// turn.
		double[][] expected = { { 120, 100, 0 }, { 140, 100, 0 }, { 140, 120, Math.PI / 2 }, { 180, 120, Math.PI / 2 },
				{ 180, 130, Math.PI * 3 / 4 }, { 180, 140, Math.PI } };
		int[] steps = { 10, 10, 10, 20, 5, 5 };
		for (int i = 0; i < steps.length; ++i) {
			step(world, steps[i]);
			assertEquals(expected[i][0], px(body.position.x), 0.01);
			assertEquals(expected[i][1], px(body.position.y), 0.01);
			// abs, since the turn runs towards negative angles and pi may read with either sign.
			assertEquals(expected[i][2], Math.abs(rad(body.angle)), 0.001);
			if (i == 2) {
				// It was given the speed and spin of the move (positive spin turns the angle down).
				assertEquals(20 / (10 * DT), px(body.velocity.y), 0.01);
				assertEquals(-Math.PI / 2 / (10 * DT), body.spin / 16777216.0, 0.001);
			}
		}
	}

	/**
	 * A world with every section; the copy has its own bodies, joints and scripts bound to them,
	 * particles, landscape and triggers, and steps exactly like the original.
	 */
	@Test
	public void copiedWorldHasEverySectionAndStepsLikeTheOriginal() {
		// Seven bodies, three constraints, a script bound to body 4, a trigger, the emitter and a
		// floor at y 150.
		ContactPool world = emitter(WorldFile.world(100)
				.b(1).b(3).box(200, 20, 0, 0.5).box(20, 20, 0.2, 0.5).ball(8, 0.3, 0.5)
				.b(1).b(2).b(1).b(1).fx(0).fx(0.5).fx(2).i(0)
				.b(2).b(7).body(100, 200, 0, 0, 0, 0, 0).body(90, 170, 10, 0, 1, 1, 3).body(300, 100, 0, 0, 0, 2, 3)
				.body(320, 100, 0, 0, 0, 1, 3).body(500, 100, 0, 0, 0, 1, 0).body(400, 100, 0, 0, 0, 1, 4)
				.body(600, 100, 0, 0, 0, 3, 3)
				.b(3).b(3).b(1).b(5).b(3).v(0, 0).v(-20, 0).i(0).b(3).b(2).fx(20).fx(0).fx(5).b(0).i(0)
				.b(0).b(5).b(6).v(0, 0).v(0, 0).v(1, 0).i(0)
				.b(4).b(1).b(2).fx(20 * DT).v(40, 0).angle(0).fx(20 * DT).v(-40, 0).angle(0).i(0).b(1).b(0).b(4)
				.b(5).b(1).b(1).b(0).b(1).b(0).b(-1).i(1).i(2).i(3).i(4).i(0)
				.b(6).s(1).segment(0, 150, 700, 150, 0).i(0))
				.read("everything");
		// Taken before copying, so the copy's bodies can be checked against the original's by
		// index.
		Sprite[] order = world.getBodies().clone();
		ContactPool copy = new ContactPool(world);
		assertEquals(7, copy.getBodyCount());
		assertEquals(3, copy.constraintCount);
		assertEquals(1, copy.jointCount);
		assertEquals(1, copy.jointBodyCount);
		assertEquals(1, ((Vector)field(copy, "listeners")).size());
		assertEquals(1, ((Link)field(copy, "landscape")).segmentCount);
		assertEquals(1, ((EdgeList)field(copy, "triggers")).getItems().size());
		Sprite triggered = (Sprite)field(((EdgeList)field(copy, "triggers")).getItems().elementAt(0), "target");
		assertSame("the copy's trigger is bound to the copy's body", copy.findBody(triggered.index), triggered);
		for (int k = 0; k < 100; ++k) {
			world.step();
			copy.step();
			for (int i = 0; i < 7; ++i) {
				Sprite body = copy.findBody(i);
				assertNotSame(order[i], body);
				// Exact equality: fixed-point stepping must give the same integers in both worlds.
				assertEquals(order[i].position.x, body.position.x);
				assertEquals(order[i].position.y, body.position.y);
				assertEquals(order[i].angle, body.angle);
			}
		}
		// The script moved its inactive box (2.5 rounds of +40, -40), and the ball fell onto the floor.
		assertEquals(540, px(world.findBody(4).position.x), 0.01);
		assertEquals(142, px(world.findBody(2).position.y), 0.25);
	}

	@Test
	public void readWorldReadsVersions0100To0A00Only() {
		// Versions above 0x0A00 give null, and so does 0x0000.
		assertNull(new WorldFile(0x0B00).b(7).v(0, 0).fx(0).fx(0).i(0).read("v0b00"));
		assertNull(new WorldFile(0x0000).read("v0000"));
		// 0x01xx: shapes, bodies, constraints and triggers without ids, with the old extra ints.
		ContactPool old = new WorldFile(0x0100).b(1).i(0).i(1).v(0, 5).fx(0).fx(0.5)
				.b(1).i(0).v(10, 20).v(0, 0).angle(0).angle(0).b(0).b(1).s(0).b(0).b(0).read("v0100");
		assertNotNull(old);
		assertEquals(1, old.getBodyCount());
		assertEquals(20, px(old.findBody(0).position.y), 0);
	}
}
