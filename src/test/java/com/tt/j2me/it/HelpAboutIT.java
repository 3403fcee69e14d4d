/*
 * Drives the running MIDlet to the Help and About screens by taps, keys and commands, and after
 * each step checks the state name and what was painted.
 */
package com.tt.j2me.it;

import static com.tt.j2me.it.MidletHarness.SOFT_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;

/** Job 7: Help and About, through the running MIDlet. */
public class HelpAboutIT {

	@Rule
	public final MidletHarness game = new MidletHarness();

	@Test
	public void job7HelpAndAboutShowTheirScreensAndBackReturnsToTheMenu() {
		game.toMainMenu();
		// Taps the Help row of the main menu; the tap at y 250 further down is the About row.
		game.tap(100, 162);
		assertEquals("HELP", game.state());
		assertTrue(game.paint().drew(game.get("helpImage"), 120, 160));
		game.key(SOFT_RIGHT);
		assertEquals("MAIN_MENU", game.state());
		game.tap(100, 250);
		assertEquals("ABOUT", game.state());
		// The About text must match exactly, line for line and in order.
		assertEquals(Arrays.asList("Bottle Shooter", "Version 1.0", "Swipe up to throw the ball",
				"and break the bottles.", "\u00a9 Bottle Shooter"), game.paint().strings);
		game.key(SOFT_RIGHT);
		assertEquals("MAIN_MENU", game.state());
	}

	@Test
	public void helpFromPauseReturnsToPauseByTheBackCommand() {
		game.toMainMenu();
		game.startPlay();
		game.key(SOFT_RIGHT);
		assertEquals("PAUSE", game.state());
		// Four DOWN presses and then FIRE pick Help from the pause menu, as the next assertion
		// checks.
		for (int i = 0; i < 4; i++) {
			game.gameKey(Canvas.DOWN);
		}
		game.gameKey(Canvas.FIRE);
		assertEquals("HELP", game.state());
		// Back returns to the screen Help was opened from, which here is the pause menu and not
		// the main menu.
		game.command("backCommand");
		assertEquals("PAUSE", game.state());
	}
}
