/*
 * Drives the Options screen of the running MIDlet through MidletHarness, with each test starting
 * on Options as opened from the main menu. Tests give keys and taps as a player would, then check
 * the canvas state, the SoundManager singleton, the MIDlet's vibration flag, the vibrations and
 * platform requests the harness recorded, and which radio images a fresh repaint draws.
 */
package com.tt.j2me.it;

import static com.tt.j2me.it.MidletHarness.KEY_5;
import static com.tt.j2me.it.MidletHarness.SOFT_LEFT;
import static com.tt.j2me.it.MidletHarness.SOFT_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Job 6: the Options screen, through the running MIDlet. */
public class OptionsIT {

	/**
	 * The rule starts a new MIDlet on a new temporary record store before each test and closes it
	 * afterwards, so no setting carries over between tests.
	 */
	@Rule
	public final MidletHarness game = new MidletHarness();

	private Object sound;

	@Before
	public void openOptions() {
		// Two DOWN presses from the first row and key 5 pick the Options row; the assertion fails
		// at once if the menu order is different.
		game.toMainMenu();
		game.gameKey(Canvas.DOWN);
		game.gameKey(Canvas.DOWN);
		game.key(KEY_5);
		assertEquals("OPTIONS", game.state());
		// Read once per test from the static field and then queried by reflection.
		sound = game.getStatic("SoundManager", "instance");
	}

	private boolean soundEnabled() {
		return (Boolean) MidletHarness.call(sound, "isEnabled");
	}

	/**
	 * Read straight from the field rather than through a method.
	 */
	private boolean playing() {
		return (Boolean) MidletHarness.get(sound, "playing");
	}

	/**
	 * The vibration setting is kept on the MIDlet, which is reached through the canvas's midlet
	 * field.
	 */
	private boolean vibrationEnabled() {
		return (Boolean) MidletHarness.call(game.get("midlet"), "isVibrationEnabled");
	}

	/** The row (0 to 3: sound on, sound off, vibration on, vibration off) whose radio is on. */
	private void assertRadiosOn(int soundRow, int vibrationRow) {
		// The rows lie at y 95, 130, 185 and 220, at x = 120 + tab width / 4. 1 - soundRow gives
		// the other sound row (0↔1) and 5 - vibrationRow the other vibration row (2↔3), so each
		// pair has exactly one radio on.
		MidletHarness.Frame frame = game.paint();
		Object on = game.get("onRadioImage");
		int x = 120 + ((Image) game.get("tabImage")).getWidth() / 4;
		int[] ys = {160 - 65, 160 - 30, 160 + 25, 160 + 60};
		assertTrue("sound radio on row " + soundRow, frame.drew(on, x, ys[soundRow]));
		assertFalse(frame.drew(on, x, ys[1 - soundRow]));
		assertTrue("vibration radio on row " + vibrationRow, frame.drew(on, x, ys[vibrationRow]));
		assertFalse(frame.drew(on, x, ys[5 - vibrationRow]));
	}

	@Test
	public void job6SoundAndVibrationByKeysThenBack() {
		// Polled, because idle() only waits for the event thread.
		MidletHarness.waitFor("menu music", 2000, this::playing);
		// Initially sound is on (row 0) and vibration is off (row 3).
		assertRadiosOn(0, 3);
		game.gameKey(Canvas.DOWN);
		game.key(KEY_5);
		// Polled, because the game loop applies the sound switch; compare toggleSoundRequested
		// below.
		MidletHarness.waitFor("sound off", 2000, () -> !soundEnabled());
		assertFalse("music paused", playing());
		assertRadiosOn(1, 3);
		game.gameKey(Canvas.UP);
		game.key(KEY_5);
		MidletHarness.waitFor("sound on", 2000, this::soundEnabled);
		MidletHarness.waitFor("music resumed", 2000, this::playing);
		assertEquals(0, MidletHarness.get(sound, "current"));
		game.gameKey(Canvas.DOWN);
		// From row 0, two DOWN presses reach row 2, which turns vibration on; switching it on
		// vibrates once for 200.
		game.gameKey(Canvas.DOWN);
		game.key(KEY_5);
		assertTrue(vibrationEnabled());
		assertEquals("vibrates once", Collections.singletonList(200), game.vibrations());
		assertRadiosOn(0, 2);
		game.gameKey(Canvas.DOWN);
		game.key(KEY_5);
		assertFalse(vibrationEnabled());
		assertRadiosOn(0, 3);
		// SOFT_RIGHT works as Back and returns to the screen that opened Options, here the main
		// menu.
		game.key(SOFT_RIGHT);
		assertEquals("MAIN_MENU", game.state());
	}

	@Test
	public void upAndDownReachAllFiveRowsAndWrap() {
		// selectedIndex runs from 0 to 4; DOWN from 4 wraps to 0, and UP from 0 wraps to 4.
		for (int row = 1; row < 5; row++) {
			game.gameKey(Canvas.DOWN);
			assertEquals(row, game.getInt("selectedIndex"));
		}
		game.gameKey(Canvas.DOWN);
		assertEquals(0, game.getInt("selectedIndex"));
		game.gameKey(Canvas.UP);
		assertEquals(4, game.getInt("selectedIndex"));
	}

	/**
	 * A tap sets toggleSoundRequested, and the loop clears it once applied; a tap that changes
	 * nothing returns at once.
	 */
	private void tapAndLetTheLoopApplyIt(int x, int y) {
		game.tap(x, y);
		MidletHarness.waitFor("the loop to switch the sound", 2000, () -> !(Boolean) game.get("toggleSoundRequested"));
	}

	@Test
	public void tapsOnRowsSwitchAndARowActsOnlyOnChange() {
		// Taps at y 92, 130, 183 and 220 fall on the sound-on, sound-off, vibration-on and
		// vibration-off rows.
		tapAndLetTheLoopApplyIt(120, 92);
		assertTrue("sound on while on stays on", soundEnabled());
		tapAndLetTheLoopApplyIt(120, 130);
		assertFalse(soundEnabled());
		tapAndLetTheLoopApplyIt(120, 130);
		assertFalse("sound off while off stays off", soundEnabled());
		tapAndLetTheLoopApplyIt(120, 92);
		assertTrue(soundEnabled());
		game.tap(120, 183);
		game.tap(120, 183);
		assertTrue(vibrationEnabled());
		assertEquals("vibration on vibrates once", 1, game.vibrations().size());
		game.tap(120, 220);
		assertFalse(vibrationEnabled());
		assertRadiosOn(0, 3);
	}

	@Test
	public void storePromptNoReturnsYesHandsTheLinkToThePhoneAndEnds() {
		// A tap at (100, 255) on the store row opens the prompt; SOFT_RIGHT answers No and
		// SOFT_LEFT Yes.
		game.tap(100, 255);
		assertEquals("CONFIRMATION", game.state());
		assertTrue(game.paint().drew(game.get("oviConformImage")));
		game.key(SOFT_RIGHT);
		assertEquals("No", "OPTIONS", game.state());
		assertFalse(game.destroyed());
		assertEquals("the store row stays selected", 4, game.getInt("selectedIndex"));
		game.key(KEY_5);
		assertEquals("CONFIRMATION", game.state());
		game.key(SOFT_LEFT);
		// The harness records the URL and answers false; the MIDlet then destroys itself and its
		// game loop ends without close().
		assertEquals(Arrays.asList("http://store.ovi.mobi"), game.platformRequests());
		assertTrue(game.destroyed());
		MidletHarness.waitFor("the game loop to end", 2000, () -> !game.gameThread.isAlive());
	}

	@Test
	public void aPressOnTheStoreSlidOffLeavesTheRestartPromptAlone() {
		// Releasing off the store row must not open its prompt. Later, the restart prompt from
		// Pause must show restartImage, not the store picture.
		game.press(100, 255);
		game.release(100, 300);
		assertEquals("OPTIONS", game.state());
		game.key(SOFT_RIGHT);
		game.startPlay();
		game.key(SOFT_RIGHT);
		game.tap(100, 140);
		assertEquals("CONFIRMATION", game.state());
		assertTrue("the restart prompt", game.paint().drew(game.get("restartImage")));
		game.key(SOFT_RIGHT);
		assertEquals("PAUSE", game.state());
	}

	@Test
	public void backReturnsToPauseWhenOpenedFromPause() {
		game.key(SOFT_RIGHT);
		game.startPlay();
		game.key(SOFT_RIGHT);
		assertEquals("PAUSE", game.state());
		// Options opened from Pause by a tap at (100, 185) goes back to Pause.
		game.tap(100, 185);
		assertEquals("OPTIONS", game.state());
		game.key(SOFT_RIGHT);
		assertEquals("PAUSE", game.state());
	}
}
