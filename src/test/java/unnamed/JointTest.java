package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.WorldFile.DT;
import static unnamed.WorldFile.px;
import static unnamed.WorldFile.rad;
import static unnamed.WorldFile.step;

import org.junit.Test;

/**
 * The controllers of section 3 (0 Prismatic, 1 Revolute, 3 Wheel). The fixed body of a joint is
 * inactive and not interactive (flags 4), so it does not collide with the joined one.
 */
public class JointTest {

	@Test
	public void revoluteKeepsItsAnchorsTogetherWhileTheBodySwings() {
		// Body 0 is fixed at (100, 100). The 40-wide bar starts level to its right with its left
		// end on the anchor; the joint ties (0, 0) of body 0 to (-20, 0) of the bar.
		ContactPool world = WorldFile.world(100)
				.b(1).b(2).box(10, 10, 0, 0.5).box(40, 6, 0, 0.5).b(0)
				.b(2).b(2).body(100, 100, 0, 0, 0, 0, 4).body(120, 100, 0, 0, 0, 1, 3)
				.b(3).b(1).b(1).b(0).b(1).v(0, 0).v(-20, 0).i(0)
				.read("revolute");
		Sprite bar = world.findBody(1);
		double lowest = 0;
		double leftmost = 120;
		for (int k = 0; k < 100; ++k) {
			world.step();
			// The bar's left end, which must stay on the fixed body's origin.
			FixedVector anchor = bar.toWorld(new FixedVector(-20 << 12, 0));
			assertEquals(100, px(anchor.x), 1);
			assertEquals(100, px(anchor.y), 1);
			lowest = Math.max(lowest, px(bar.position.y));
			leftmost = Math.min(leftmost, px(bar.position.x));
		}
		// Swinging down from level, the centre gets near 20 below the anchor and near 20 left of
		// it.
		assertTrue(lowest > 119);
		assertTrue(leftmost < 82);
	}

	/**
	 * The slider's axis runs down to the right through the fixed body; the other body starts on it
	 * sliding across it and turning, and gravity pulls it down.
	 */
	@Test
	public void prismaticLetsItsBodyMoveAlongItsAxisOnly() {
		// The slider starts at (110, 110), on the (1, 1) axis through (100, 100), moving across it
		// at (10, -10) and spinning.
		ContactPool world = WorldFile.world(100)
				.b(1).b(2).box(10, 10, 0, 0.5).box(20, 6, 0, 0.5).b(0)
				.b(2).b(2).body(100, 100, 0, 0, 0, 0, 4).body(110, 110, 10, -10, 1, 1, 3)
				.b(3).b(1).b(0).b(0).b(1).v(0, 0).v(0, 0).v(1, 1).i(0)
				.read("prismatic");
		Sprite slider = world.findBody(1);
		for (int k = 0; k < 40; ++k) {
			world.step();
			assertEquals(px(slider.position.x), px(slider.position.y), 0.01);
			assertEquals(0, rad(slider.angle), 0.002);
		}
		// Along the axis, gravity's share g / sqrt(2) is all that acts.
		assertEquals(40 * 100 * DT / 2, px(slider.velocity.x), 0.05);
		assertEquals(40 * 100 * DT / 2, px(slider.velocity.y), 0.05);
	}

	/**
	 * A motor Wheel (flag 1) turns its 20x20 box (inertia 800/12) up to the target spin, by at most
	 * maxForce / inertia a step; a drive Wheel pushes its box to the target velocity along the
	 * target vector.
	 */
	@Test
	public void wheelMotorReachesItsSpinWithinItsForceAndDriveMovesAlongItsAxis() {
		ContactPool world = WorldFile.world(0)
				.b(1).b(1).box(20, 20, 0, 0.5).b(0)
				.b(2).b(2).body(100, 100, 0, 0, 0, 0, 3).body(200, 100, 0, 0, 0, 0, 3)
				.b(3).b(2).b(3).b(0).angle(3).i(0).fx(10).b(1).i(0)
				.b(3).b(1).fx(30).fx(40).fx(1000).b(0).i(0)
				.read("wheel");
		Sprite wheel = world.findBody(0);
		Sprite cart = world.findBody(1);
		world.step();
		// One step of force 10 on inertia 800/12 adds 0.15 rad/s, so 3 rad/s is reached within 20
		// steps.
		assertEquals(10 / (800 / 12.0), rad(wheel.spin), 0.01);
		step(world, 39);
		assertEquals(3, rad(wheel.spin), 0.01);
		// The drive body ends at its target (30, 40) and has moved along it: 30 / 40 = 0.75.
		assertEquals(30, px(cart.velocity.x), 0.2);
		assertEquals(40, px(cart.velocity.y), 0.2);
		assertEquals(0.75, (px(cart.position.x) - 200) / (px(cart.position.y) - 100), 0.01);
		assertTrue(px(cart.position.y) - 100 > 60);
	}
}
