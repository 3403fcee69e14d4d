/*
 * Runs the MIDlet from splash through logo to the main menu, then checks menu navigation by game
 * keys, the 5 key, taps and commands, and the exit prompt. It reads and waits on the game's own
 * fields, such as selectedIndex, loadProgress and the state name, and it recognises the menu music
 * from the SoundManager singleton's current and playing fields.
 */
package com.tt.j2me.it;

import static com.tt.j2me.it.MidletHarness.KEY_5;
import static com.tt.j2me.it.MidletHarness.SOFT_LEFT;
import static com.tt.j2me.it.MidletHarness.SOFT_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;

/** Jobs 1 (start), 2 (main menu) and 10 (exit), through the running MIDlet. */
public class MainMenuIT {

	@Rule
	public final MidletHarness game = new MidletHarness();

	/**
	 * Index 0 is the sound that SoundManager.playMenuMusic plays, so menu music means index 0
	 * asked for and playing.
	 */
	private boolean menuMusicPlaying() {
		Object sound = game.getStatic("SoundManager", "instance");
		return Integer.valueOf(0).equals(MidletHarness.get(sound, "current"))
				&& Boolean.TRUE.equals(MidletHarness.get(sound, "playing"));
	}

	@Test
	public void job1SplashThenLogoWithTitleAndVersionThenMenuWithMusic() {
		int timeout = (Integer) game.getStatic("GameSettings", "timeout");
		assertEquals("SPLASH", game.state());
		assertTrue(game.paint().drew(game.get("splashImage"), 120, 160));
		game.waitForState("LOGO", timeout + 3000);
		// The splash must stay up for at least the configured timeout, counted from the MIDlet's
		// start.
		assertTrue("splash shown for the timeout", System.currentTimeMillis() - game.startedAt >= timeout);
		MidletHarness.Frame logo = game.paint();
		assertTrue(logo.drew(game.get("logoImage"), 120, 160));
		assertTrue(logo.strings.toString(), logo.strings.contains("Bottle Shooter 1.0"));
		game.waitForState("MAIN_MENU", 3000);
		MidletHarness.waitFor("menu music", 2000, this::menuMusicPlaying);
	}

	@Test
	public void keyOnLogoSkipsTheWait() {
		game.waitForState("LOGO", 6000);
		int interval = (Integer) game.getStatic("GameSettings", "interval");
		// Before the key, loading is part way; FIRE makes loadProgress jump straight to interval.
		assertTrue(game.getInt("loadProgress") < interval);
		game.gameKey(Canvas.FIRE);
		assertEquals(interval, game.getInt("loadProgress"));
		game.waitForState("MAIN_MENU", 1000);
	}

	@Test
	public void job2MenuKeysWrapAndOpenTheRow() {
		game.toMainMenu();
		// The first DOWN after reaching the menu leaves the selection at 0, as asserted; later
		// presses move and wrap.
		game.gameKey(Canvas.DOWN);
		assertEquals(0, game.getInt("selectedIndex"));
		game.gameKey(Canvas.UP);
		assertEquals("UP wraps to the last row", 5, game.getInt("selectedIndex"));
		game.gameKey(Canvas.DOWN);
		assertEquals("DOWN wraps to the first row", 0, game.getInt("selectedIndex"));
		game.gameKey(Canvas.DOWN);
		game.gameKey(Canvas.FIRE);
		assertEquals("OPTIONS", game.state());
	}

	@Test
	public void fireOrFiveOpensEachRowAndBackReturns() {
		game.toMainMenu();
		String[] screens = {null, "OPTIONS", "HELP", "HIGH_SCORES", "ABOUT", "QUIT_CONFIRM"};
		for (int row = 1; row < screens.length; row++) {
			// Press DOWN row + 1 times to reach the row, since the first DOWN does not move the
			// selection.
			for (int i = 0; i <= row; i++) {
				game.gameKey(Canvas.DOWN);
			}
			// Even rows are opened with FIRE and odd rows with the 5 key, so both keys are
			// covered.
			if (row % 2 == 0) {
				game.gameKey(Canvas.FIRE);
			} else {
				game.key(KEY_5);
			}
			assertEquals("row " + row, screens[row], game.state());
			// Every screen opened from the menu must hold the same returnState value, 2.
			assertEquals(2, ((Number) game.get("returnState")).intValue());
			game.key(SOFT_RIGHT);
			assertEquals("back from row " + row, "MAIN_MENU", game.state());
		}
		// After the last back, one DOWN and FIRE open row 0, and the GAME state must follow within
		// five seconds.
		game.gameKey(Canvas.DOWN);
		game.gameKey(Canvas.FIRE);
		game.waitForState("GAME", 5000);
	}

	@Test
	public void tapOnRowHighlightsThenOpensIt() {
		game.toMainMenu();
		// Row images are drawn at y = 30 + 44 * (row + 1); the bands overlap and the first wins.
		String[] screens = {"GAME", "OPTIONS", "HELP", "HIGH_SCORES", "ABOUT", "QUIT_CONFIRM"};
		for (int row = 5; row >= 0; row--) {
			// For example, row 2 gives y = 30 + 44 * 3 = 162, the same point HelpAboutIT taps to
			// open Help.
			int y = 30 + 44 * (row + 1);
			// A press only highlights the row; the release opens it.
			game.press(100, y);
			assertEquals("row at y " + y, row, game.getInt("selectedIndex"));
			game.release(100, y);
			if (row == 0) {
				game.waitForState("GAME", 5000);
			} else {
				assertEquals(screens[row], game.state());
				game.key(SOFT_RIGHT);
			}
		}
	}

	@Test
	public void backCommandOnMenuOpensExitPrompt() {
		game.toMainMenu();
		game.command("backCommand");
		assertEquals("QUIT_CONFIRM", game.state());
		Image tab = (Image) game.get("tabImage");
		Image exit = (Image) game.get("exitImage");
		// Expected y, for example with a 100-high tab and a 40-high exit image: 160 - 50 + 20 + 10
		// = 140.
		assertTrue(game.paint().drew(exit, 120, 160 - tab.getHeight() / 2 + exit.getHeight() / 2 + 10));
	}

	@Test
	public void job10ExitAsksNoReturnsYesEnds() {
		game.toMainMenu();
		// UP from the first row wraps to the last row, the exit row.
		game.gameKey(Canvas.UP);
		game.gameKey(Canvas.FIRE);
		assertEquals("QUIT_CONFIRM", game.state());
		game.key(SOFT_RIGHT);
		assertEquals("MAIN_MENU", game.state());
		assertFalse(game.destroyed());
		game.gameKey(Canvas.UP);
		game.gameKey(Canvas.FIRE);
		// On the exit prompt, SOFT_LEFT is Yes and SOFT_RIGHT is No.
		game.key(SOFT_LEFT);
		assertTrue("MicroEmulator reports the MIDlet destroyed", game.destroyed());
		// Ending the MIDlet must also end the game loop thread.
		MidletHarness.waitFor("the game loop to end", 2000, () -> !game.gameThread.isAlive());
	}

	@Test
	public void exitPromptByTapsAndFire() {
		game.toMainMenu();
		game.command("backCommand");
		// Tapping at (155, 255) on the prompt answers No.
		game.tap(155, 255);
		assertEquals("No", "MAIN_MENU", game.state());
		game.command("backCommand");
		game.gameKey(Canvas.FIRE);
		assertTrue("FIRE means Yes", game.destroyed());
	}
}
