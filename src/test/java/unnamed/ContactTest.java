package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.WorldFile.DT;
import static unnamed.WorldFile.px;
import static unnamed.WorldFile.rad;
import static unnamed.WorldFile.step;

import org.junit.Test;

/**
 * Bodies meeting bodies and the landscape, through readWorld and step. Screen coordinates: y grows
 * downwards, and so does gravity.
 */
public class ContactTest {

	@Test
	public void ballFallsByGravityAndRestsOnBoxAndOnSegment() {
		// Shape 0 is a 100-wide ground box at y 200 with its top at 190. Ball 1 (radius 10) falls
		// onto it, and ball 2 falls onto the segment at y 200.
		ContactPool world = WorldFile.world(100)
				.b(1).b(2).box(100, 20, 0, 0.5).ball(10, 0, 0.5).b(0)
				.b(2).b(3).body(50, 200, 0, 0, 0, 0, 0).body(50, 100, 0, 0, 0, 1, 3).body(250, 100, 0, 0, 0, 1, 3)
				.b(6).s(1).segment(200, 200, 300, 200, 0).i(0)
				.read("rest");
		Sprite onBox = world.findBody(1);
		Sprite onSegment = world.findBody(2);
		step(world, 10);
		// Ten steps of 100 px/s^2 add 10 * 100 * DT to the speed.
		assertEquals(10 * 100 * DT, px(onBox.velocity.y), 0.05);
		step(world, 90);
		// A radius-10 ball rests with its centre 10 above the box top (190) or the segment (200).
		assertEquals(180, px(onBox.position.y), 0.25);
		assertEquals(190, px(onSegment.position.y), 0.25);
		assertEquals(0, px(onBox.velocity.y), 0.1);
		assertEquals(0, px(onSegment.velocity.y), 0.1);
	}

	/**
	 * Value 1 collides on the side makePerpendicular of end - start points to, value 2 on the
	 * other. A ball coming from the other side passes, and lands once wholly through; one that
	 * does not get through falls back.
	 */
	@Test
	public void oneSidedSegmentsCollideOnTheirSideOnly() {
		// Segment 1 runs right to left with value 1 and segment 2 left to right with value 2, so
		// both stop balls from above. Balls 0 and 2 drop from above; balls 1 and 3 rise from below
		// at 150 px/s.
		ContactPool world = WorldFile.world(100)
				.b(1).b(1).ball(10, 0, 0.5).b(0)
				.b(2).b(5).body(220, 100, 0, 0, 0, 0, 3).body(270, 260, 0, -150, 0, 0, 3)
				.body(420, 100, 0, 0, 0, 0, 3).body(470, 260, 0, -150, 0, 0, 3).body(280, 260, 0, -110, 0, 0, 3)
				.b(6).s(2).segment(300, 200, 200, 200, 1).segment(400, 200, 500, 200, 2).i(0)
				.read("onesided");
		step(world, 100);
		for (int i = 0; i < 4; ++i) {
			assertEquals("ball " + i, 190, px(world.findBody(i).position.y), 0.25);
		}
		// Rising at 110 px/s against 100 px/s^2, the ball climbs 110^2 / 200 = 60.5 px. That is
		// short of the 70 px it needs to clear y 200 with its radius; 150 px/s climbs 112.5.
		assertTrue(px(world.findBody(4).position.y) > 250);
	}

	@Test
	public void ballThrownAtBoxBouncesByRestitution() {
		// No gravity. The box's left face is at x 90. Ball 1 (radius 16, restitution 0.5) and ball
		// 2 (radius 10, restitution 0) both come at it at 100 px/s.
		ContactPool world = WorldFile.world(0)
				.b(1).b(3).box(20, 100, 0, 0.5).ball(16, 0.5, 0.5).ball(10, 0, 0.5).b(0)
				.b(2).b(3).body(100, 100, 0, 0, 0, 0, 0).body(20, 80, 100, 0, 0, 1, 3).body(20, 130, 100, 0, 0, 2, 3)
				.read("bounce");
		Sprite bouncy = world.findBody(1);
		Sprite dull = world.findBody(2);
		for (int k = 0; k < 30; ++k) {
			world.step();
			// The ball's right edge never passes the face, apart from a quarter pixel.
			assertTrue(px(bouncy.position.x) + 16 < 90.25);
		}
		// It comes back at half its 100 px/s. The dull ball stops against the face, its centre at
		// 90 - 10.
		assertEquals(-50, px(bouncy.velocity.x), 1);
		assertEquals(0, px(dull.velocity.x), 0.1);
		assertEquals(80, px(dull.position.x), 0.5);
	}

	/**
	 * Boxes sliding at 20 px/s on a ground of friction 1 stop within v^2 / (2 f g): 4 px for
	 * friction 0.5, 20 px for 0.1.
	 */
	@Test
	public void slidingBoxesStopByTheirFriction() {
		ContactPool world = WorldFile.world(100)
				.b(1).b(3).box(300, 20, 0, 1).box(20, 20, 0, 0.5).box(20, 20, 0, 0.1).b(0)
				.b(2).b(3).body(150, 200, 0, 0, 0, 0, 0).body(50, 180, 20, 0, 0, 1, 3).body(200, 180, 20, 0, 0, 2, 3)
				.read("friction");
		step(world, 60);
		// Stopping distances are 20^2 / (2 * 0.5 * 100) = 4 and 20^2 / (2 * 0.1 * 100) = 20, from
		// x 50 and x 200.
		assertEquals(54, px(world.findBody(1).position.x), 1);
		assertEquals(220, px(world.findBody(2).position.x), 2);
		assertEquals(0, px(world.findBody(2).velocity.x), 0.1);
	}

	/**
	 * The boxes start half a pixel into each other and into the ground; they are pushed apart, and
	 * stay.
	 */
	@Test
	public void boxesStackedOnABoxDoNotSink() {
		ContactPool world = WorldFile.world(100)
				.b(1).b(2).box(200, 20, 0, 0.5).box(20, 20, 0, 0.5).b(0)
				.b(2).b(4).body(100, 200, 0, 0, 0, 0, 0).body(100, 180.5, 0, 0, 0, 1, 3).body(100, 161, 0, 0, 0, 1, 3)
				.body(105, 141.5, 0, 0, 0, 1, 3)
				.read("stack");
		step(world, 100);
		double[] settled = new double[4];
		for (int i = 1; i < 4; ++i) {
			settled[i] = px(world.findBody(i).position.y);
			// Each box sits 20 above the one under it (180, 160, 140); the tolerance grows with
			// the height of the stack.
			assertEquals(200 - 20 * i, settled[i], 0.15 * i);
		}
		step(world, 200);
		for (int i = 1; i < 4; ++i) {
			Sprite box = world.findBody(i);
			// Over 200 more steps they may neither creep down nor tip, even the top box 5 px off
			// centre.
			assertEquals(settled[i], px(box.position.y), 0.02);
			assertEquals(0, rad(box.angle), 0.02);
		}
	}

	/**
	 * Catches a wrong sign between velocityAt, advance and Rotation: the move of a turning body's
	 * vertex in one step is velocityAt of its arm times the step, up to the arc's bend.
	 */
	@Test
	public void offsetIntoGivesTheVertexMoveOfASpinningBox() {
		ContactPool world = WorldFile.world(0)
				.b(1).b(1).box(40, 20, 0, 0.5).b(0)
				.b(2).b(1).body(100, 100, 10, 5, 1, 0, 3)
				.read("spin");
		Sprite box = world.findBody(0);
		for (int k = 0; k < 3; ++k) {
			FixedVector[] before = new FixedVector[4];
			FixedVector[] speeds = new FixedVector[4];
			for (int i = 0; i < 4; ++i) {
				before[i] = new FixedVector(box.getPoints()[i]);
				FixedVector arm = new FixedVector(before[i]);
				arm.subtract(box.position);
				speeds[i] = new FixedVector();
				box.velocityAt(arm, speeds[i]);
			}
			world.step();
			for (int i = 0; i < 4; ++i) {
				FixedVector after = box.getPoints()[i];
				// The tolerance covers the bend of the arc a turning vertex follows within one
				// step.
				assertEquals(px(speeds[i].x) * DT, px(after.x - before[i].x), 0.04);
				assertEquals(px(speeds[i].y) * DT, px(after.y - before[i].y), 0.04);
			}
		}
	}

	/**
	 * A body turns about its origin, so a shape off its origin has its inertia about the origin:
	 * a 40 x 20 box from x 0 to 40 has (40^2 + 20^2) / 12 + 20^2 for each unit of mass.
	 */
	@Test
	public void shapeOffItsOriginHasItsInertiaAboutTheOrigin() {
		Polygon box = new Polygon(new FixedVector[] {new FixedVector(0, -10 << 12), new FixedVector(0, 10 << 12),
				new FixedVector(40 << 12, 10 << 12), new FixedVector(40 << 12, -10 << 12)});
		// (1600 + 400) / 12 about the centre, plus 20^2 for a centre 20 px off the origin, with
		// mass 1, in 12-bit fixed.
		assertEquals(2000 / 12.0 + 400, px((int)box.inertia), 0.5);
	}

	/**
	 * A body of two boxes with a gap between them lands on both parts, a ball over one part rests
	 * on it, and a ball over the gap falls through the gap to the floor.
	 */
	@Test
	public void compoundShapeCollidesByEachPart() {
		ContactPool world = WorldFile.world(100)
				.b(1).b(3).polygon(0, 0.5, -40, -10, -40, 10, -20, 10, -20, -10)
				.polygon(0, 0.5, 20, -10, 20, 10, 40, 10, 40, -10).ball(5, 0, 0.5)
				.b(1).b(2).b(0).b(1).fx(0).fx(0.5).fx(2).i(0)
				.b(2).b(3).body(100, 100, 0, 0, 0, 3, 3).body(100, 60, 0, 0, 0, 2, 3).body(130, 60, 0, 0, 0, 2, 3)
				.b(6).s(1).segment(0, 150, 300, 150, 0).i(0)
				.read("compound");
		step(world, 60);
		Sprite legs = world.findBody(0);
		// The parts are 20 high, so the body rests 10 above the floor at 150. The ball over the
		// gap reaches the floor (150 - 5); the one at x 130 sits on the right part's top (130 -
		// 5).
		assertEquals(140, px(legs.position.y), 0.25);
		assertEquals(0, rad(legs.angle), 0.01);
		assertEquals(145, px(world.findBody(1).position.y), 0.25);
		assertEquals(125, px(world.findBody(2).position.y), 0.25);
	}
}
