/*
 * Plays levels of the running game through swipes, taps and soft keys, reading the current level
 * (the canvas's playScreen) and BottleShooterLevel's statics by reflection. Each test starts in
 * play. Tests shorten play by writing statics: countdown 0 ends the level at once, and score and
 * levelNumber choose the outcome or the level. Checks cover bottle layout, hits, misses, target
 * boxes, level end, pause, and the restart and main-menu prompts.
 */
package com.tt.j2me.it;

import static com.tt.j2me.it.MidletHarness.SOFT_LEFT;
import static com.tt.j2me.it.MidletHarness.SOFT_RIGHT;
import static com.tt.j2me.it.MidletHarness.get;
import static com.tt.j2me.it.MidletHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Jobs 3 (play), 4 (level end) and 5 (pause), through the running MIDlet. */
public class PlayIT {

	/**
	 * A new MIDlet and record store for each test.
	 */
	@Rule
	public final MidletHarness game = new MidletHarness();

	/** The ball starts at x 113; a swipe's length in px is the ball's speed in px per second. */
	private static final int BALL_X = 113;

	@Before
	public void play() {
		game.toMainMenu();
		game.startPlay();
	}

	/**
	 * Read anew on each call, because restarting or moving to the next level replaces playScreen.
	 */
	private Object level() {
		return game.get("playScreen");
	}

	/**
	 * A static, so it outlives any one level object.
	 */
	private int score() {
		return (Integer) game.getStatic("BottleShooterLevel", "score");
	}

	/**
	 * A broken bottle leaves a null slot, which is why the tests count the non-null entries.
	 */
	private Object[] bottles() {
		return (Object[]) get(level(), "stackBalls");
	}

	/**
	 * A bottle's side count is the number of points of its body.
	 */
	private static int sides(Object body) {
		return ((Object[]) MidletHarness.call(body, "getPoints")).length;
	}

	private static int x(Object body) {
		return (Integer) MidletHarness.call(MidletHarness.call(body, "getPosition"), "getX");
	}

	/** A swipe up from the bottom: dx and dy px, so the ball flies at dx, dy px per second. */
	private void swipe(int dx, int dy) {
		// Starts on the ball; for example, swipe(0, -170) releases at (113, 120).
		game.press(BALL_X, 290);
		game.release(BALL_X + dx, 290 + dy);
	}

	/** Waits until the shot is over and a new ball lies at the cannon. */
	private void awaitNewBall(Object oldBall) {
		// A new ball means a different loadedBall object that can be shot.
		waitFor("a new ball", 6000, () -> get(level(), "loadedBall") != oldBall && (Boolean) get(level(), "canShoot"));
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private void endCountdown() {
		// With the countdown at zero, the level ends; the wait lasts until its state leaves 1
		// (play).
		game.setStatic("BottleShooterLevel", "countdown", 0);
		waitFor("the level's end", 5000, () -> game.levelState() != 1);
	}

	@Test
	public void job3TheLevelAndASwipeThatBreaksTheMiddleBottle() {
		// Bottles stand at x values where x % 50 == 20, so x / 50 is the column; for example, x
		// 120 gives column 2, the middle one, with the 5-sided bottle.
		int[] byColumn = new int[5];
		for (Object bottle : bottles()) {
			assertEquals("in a column", 20, x(bottle) % 50);
			byColumn[x(bottle) / 50] = sides(bottle);
		}
		assertEquals("9, 8, 5, 6 and 7 sides from the left", Arrays.toString(new int[] {9, 8, 5, 6, 7}), Arrays.toString(byColumn));
		MidletHarness.Frame frame = game.paint();
		// The target 20 and the score 0 are drawn as text.
		assertTrue("target and score", frame.strings.containsAll(Arrays.asList("20", "0")));
		assertEquals("the countdown", 90, (int) (Integer) game.getStatic("BottleShooterLevel", "countdown"));

		// Turns vibration on so that the break shows up in vibrations().
		MidletHarness.call(game.get("midlet"), "toggleVibration");
		Object ball = get(level(), "loadedBall");
		// Straight up at 170 px/s, into the middle bottle.
		swipe(0, -170);
		waitFor("the 5-sided bottle to break", 6000, () -> score() == 1);
		Object world = get(level(), "world");
		assertTrue("its break animation", (Boolean) get(world, "breaking5"));
		// SoundManager's current is 2 after the break.
		assertEquals("the break sound", 2, get(game.getStatic("SoundManager", "instance"), "current"));
		assertEquals(Arrays.asList(200), game.vibrations());
		awaitNewBall(ball);
		assertEquals(4, Arrays.stream(bottles()).filter(b -> b != null).count());
	}

	@Test
	public void aMissLoadsANewBallAndShortOrHighSwipesFireNothing() {
		Object ball = get(level(), "loadedBall");
		// A 25 px swipe is too short, and a swipe starting at y 90 starts too high; neither fires
		// the ball.
		game.press(BALL_X, 290);
		game.release(BALL_X, 265);
		game.press(BALL_X, 90);
		game.release(BALL_X, 20);
		assertFalse("not fired", (Boolean) get(ball, "active"));
		assertTrue((Boolean) get(level(), "canShoot"));

		// A slow shot that fires but misses: the score stays 0 and all five bottles remain.
		swipe(0, -60);
		assertTrue("fired", (Boolean) get(ball, "active"));
		awaitNewBall(ball);
		assertEquals(0, score());
		assertEquals(5, Arrays.stream(bottles()).filter(b -> b != null).count());
	}

	@Test
	public void allBottlesBrokenBringANewSet() {
		// Horizontal offsets that aim from x 113 at columns 0 to 4, left to right.
		int[] dx = {-53, -25, 0, 33, 61};
		for (int column = 0; column < 5; column++) {
			Object ball = get(level(), "loadedBall");
			int before = score();
			swipe(dx[column], -170);
			waitFor("a hit in column " + column, 6000, () -> score() > before);
			awaitNewBall(ball);
		}
		// After five hits the score is 15.
		assertEquals(1 + 2 + 3 + 4 + 5, score());
		waitFor("a new set of bottles", 6000, () -> Arrays.stream(bottles()).filter(b -> b != null).count() == 5);
		// The world's appearing flag is set while the new set comes in.
		assertTrue((Boolean) get(get(level(), "world"), "appearing"));
	}

	@Test
	public void fromLevelThreeATargetBoxStopsTheBall() {
		// The level's own Random, seeded so that its first draw (3) puts a box in the middle column.
		MidletHarness.set(level(), "r", new Random(18943));
		// Level 3 is where target boxes appear.
		game.setStatic("BottleShooterLevel", "levelNumber", 3);
		waitFor("a target box in a column", 3000, () -> {
			Object box = get(level(), "targetBall");
			return box != null && x(box) > 0 && (Integer) get(level(), "targetFrames") < 10;
		});
		Object box = get(level(), "targetBall");
		Object ball = get(level(), "loadedBall");
		// Aims at the box: for a box at x 120, dx = (120 - 113) * 5 / 2 = 17, and the shot goes up
		// at 300 px/s.
		swipe((x(box) - BALL_X) * 5 / 2, -300);
		int top = 295;
		// Samples the ball's y every 20 ms, 50 times, keeping the highest point it reached (the
		// smallest y).
		for (int i = 0; i < 50; i++, sleep(20)) {
			top = Math.min(top, (Integer) MidletHarness.call(MidletHarness.call(ball, "getPosition"), "getY"));
		}
		assertTrue("stopped below the box, at " + top, top > 165);
		awaitNewBall(ball);
		assertEquals("no bottle broken on that shot", 0, score());
	}

	@Test
	public void job4LostTryAgainClearedNextAndMain() {
		// Score 0 against a target of 20 gives state 5 (lost).
		endCountdown();
		assertEquals("lost", 5, game.levelState());
		MidletHarness.Frame lost = game.paint();
		assertTrue(lost.drew(get(level(), "lostImage")));
		assertTrue(lost.strings.containsAll(Arrays.asList("0", "60")));
		// SOFT_RIGHT tries again, which starts play over with the countdown back at 90.
		game.key(SOFT_RIGHT);
		assertEquals("try again", 1, game.levelState());
		assertEquals(90, (int) (Integer) game.getStatic("BottleShooterLevel", "countdown"));

		// Score 25 reaches the target of 20, so the level is cleared (7); a tap at (200, 300)
		// moves on to level 2.
		game.setStatic("BottleShooterLevel", "score", 25);
		endCountdown();
		assertEquals("cleared", 7, game.levelState());
		assertTrue(game.paint().drew(get(level(), "levelClearedImage")));
		game.tap(200, 300);
		assertEquals("next", 1, game.levelState());
		assertEquals(2, (int) (Integer) game.getStatic("BottleShooterLevel", "levelNumber"));
		assertEquals("target = score + 10 x level", 35, (int) (Integer) get(level(), "targetScore"));

		game.setStatic("BottleShooterLevel", "score", 30);
		endCountdown();
		assertEquals(5, game.levelState());
		game.key(SOFT_RIGHT);
		// Lost at 30 against 35; trying again puts the score back to the 25 the level started
		// with.
		assertEquals("try again restores the level's starting score", 25, score());
		endCountdown();
		// Losing again and choosing SOFT_LEFT leads to name entry, because 25 is a new high score.
		game.key(SOFT_LEFT);
		assertEquals("a new high score leads to name entry", "NAME_ENTRY", game.state());
	}

	@Test
	public void job5PauseByKeyTapOrHidingThenResume() {
		// Kept so the test can check that resuming reuses the same world and bottles.
		Object world = get(level(), "world");
		Object[] bottles = bottles().clone();
		game.key(SOFT_RIGHT);
		assertEquals("PAUSE", game.state());
		game.gameKey(Canvas.DOWN);
		game.gameKey(Canvas.FIRE);
		assertEquals("resume", "GAME", game.state());
		assertSame(world, get(level(), "world"));
		assertEquals(Arrays.asList(bottles), Arrays.asList(bottles()));

		// On the Pause screen, a tap at (100, 100) resumes.
		game.tap(200, 30);
		assertEquals("a tap in the top-right corner", "PAUSE", game.state());
		game.tap(100, 100);
		assertEquals("GAME", game.state());

		// Showing a Form and then the canvas on the event thread hides the canvas during play;
		// when it comes back, the game is paused.
		Object canvas = game.canvas;
		Object display = MidletHarness.call(game.get("midlet"), "getDisplay");
		game.onEventThread(() -> MidletHarness.call(display, "setCurrent", new Form("call")));
		game.onEventThread(() -> MidletHarness.call(display, "setCurrent", canvas));
		assertEquals("hidden during play", "PAUSE", game.state());
	}

	@Test
	public void pauseRestartAndMainMenuPrompts() {
		Object level = level();
		game.key(SOFT_RIGHT);
		// A tap at (100, 140) on the Pause screen asks to restart; No returns to Pause, and Yes
		// loads a new level object.
		game.tap(100, 140);
		assertEquals("restart asks", "CONFIRMATION", game.state());
		game.key(SOFT_RIGHT);
		assertEquals("no", "PAUSE", game.state());
		game.tap(100, 140);
		game.key(SOFT_LEFT);
		waitFor("a reloaded level", 5000, () -> level() != level && game.levelState() == 1);

		game.key(SOFT_RIGHT);
		// Sets a score so the test can see that leaving to the main menu clears it; a tap at (100,
		// 275) asks first.
		game.setStatic("BottleShooterLevel", "score", 3);
		game.tap(100, 275);
		assertEquals("main menu asks", "QUIT_CONFIRM", game.state());
		game.key(SOFT_RIGHT);
		assertEquals("PAUSE", game.state());
		game.tap(100, 275);
		game.key(SOFT_LEFT);
		assertEquals("MAIN_MENU", game.state());
		assertEquals("score cleared", 0, score());
		assertNotNull(level());
		assertNotSame(level, level());
	}
}
