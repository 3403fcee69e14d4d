/*
 * Checks the high score table and the name entry screen through the running MIDlet, reading the
 * two record stores directly and what each screen paints. A level is ended early by setting its
 * static score and countdown fields, and letter taps wait for the game loop to take each one. Taps
 * at (35, 170) and (137, 205) enter A and B, (120, 255) deletes, (50, 300) saves, and (200, 295)
 * leaves without saving.
 */
package com.tt.j2me.it;

import static com.tt.j2me.it.MidletHarness.SOFT_LEFT;
import static com.tt.j2me.it.MidletHarness.SOFT_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** Jobs 8 (high scores) and 9 (name entry), through the running MIDlet. */
public class HighScoresIT {

	@Rule
	public final MidletHarness game = new MidletHarness();

	/**
	 * The six score records seeded on first run, highest first, with the names that match them.
	 */
	private static final List<String> SEEDED_SCORES = Arrays.asList("60", "50", "40", "30", "20", "10");
	// Sorted with their scores; the sixth name record is not rewritten after the sort (meant).
	private static final List<String> SEEDED_NAMES = Arrays.asList("CINDY", "EDWARD", "CIARA", "JENNY", "CLIVE", "CINDY");

	/**
	 * Opens the table from the main menu; the painted strings are five names followed by their
	 * five scores.
	 */
	private List<String> table() {
		game.toMainMenu();
		game.tap(100, 206);
		assertEquals("HIGH_SCORES", game.state());
		return game.paint().strings;
	}

	/** Plays, ends the level with the given score through the level's own fields, and picks Main. */
	private void endLevelWithScoreAndPickMain(int score) {
		game.toMainMenu();
		game.startPlay();
		game.setStatic("BottleShooterLevel", "score", score);
		// A zero countdown ends the level; either of the two end states is accepted.
		game.setStatic("BottleShooterLevel", "countdown", 0);
		MidletHarness.waitFor("the level to end", 5000, () -> game.levelState() == 5 || game.levelState() == 7);
		game.key(SOFT_LEFT);
	}

	private String name() {
		return (String) game.getStatic("NameEntryScreen", "name");
	}

	/** Taps a letter and waits for the game loop to take it. */
	private void tapLetter(int x, int y) {
		game.tap(x, y);
		// The tap counts as taken once the game loop clears keyPressed.
		MidletHarness.waitFor("the letter taken", 2000, () -> !(Boolean) game.getStatic("NameEntryScreen", "keyPressed"));
	}

	@Test
	public void job8FirstRunSeedsSortedScoresShowsTopFiveAndTheySurviveARestart() {
		assertEquals(SEEDED_SCORES, game.records("BottleShooterScore"));
		assertEquals(SEEDED_NAMES, game.records("BottleShooterName"));
		// Only the top five are shown, so the sixth record, 10, does not appear.
		List<String> topFive = Arrays.asList("CINDY", "EDWARD", "CIARA", "JENNY", "CLIVE", "60", "50", "40", "30", "20");
		assertEquals(topFive, table());
		game.key(SOFT_RIGHT);
		assertEquals("MAIN_MENU", game.state());
		// The records and the table must come back unchanged after a restart, so the seeding
		// happens only once.
		game.restart();
		assertEquals(SEEDED_SCORES, game.records("BottleShooterScore"));
		assertEquals(SEEDED_NAMES, game.records("BottleShooterName"));
		assertEquals(topFive, table());
	}

	@Test
	public void job9NameEntryTapsLettersDeletesAndSavesInRankOrder() {
		// A score of 55 is placed after 60: the scores below it move down one place and 10 drops
		// out.
		endLevelWithScoreAndPickMain(55);
		assertEquals("NAME_ENTRY", game.state());
		tapLetter(35, 170);
		tapLetter(137, 205);
		assertEquals("AB", name());
		MidletHarness.Frame frame = game.paint();
		assertTrue(frame.strings.toString(), frame.strings.containsAll(Arrays.asList("Your Score is : 55", "Enter your name", "AB")));
		game.tap(120, 255);
		assertEquals("delete removes the last letter", "A", name());
		game.tap(50, 300);
		assertEquals("HIGH_SCORES", game.state());
		assertEquals(Arrays.asList("60", "55", "50", "40", "30", "20"), game.records("BottleShooterScore"));
		// The new name takes second place; the sixth record holds A as well, and the test asserts
		// that too.
		assertEquals(Arrays.asList("CINDY", "A", "EDWARD", "CIARA", "JENNY", "A"), game.records("BottleShooterName"));
		assertEquals(Arrays.asList("CINDY", "A", "EDWARD", "CIARA", "JENNY", "60", "55", "50", "40", "30"),
				game.paint().strings);
		game.key(SOFT_RIGHT);
		assertEquals("MAIN_MENU", game.state());
	}

	@Test
	public void deleteTappedBeforeATappedAIsTakenDropsTheA() throws InterruptedException {
		endLevelWithScoreAndPickMain(55);
		tapLetter(35, 170);
		tapLetter(137, 205);
		// The loop is held while A and delete are tapped, as when delete follows A within a frame.
		MidletHarness.set(game.canvas, "running", false);
		// Waits for the game loop to stop, so the next two taps queue up without being handled.
		game.gameThread.join(2000);
		game.tap(35, 170);
		game.tap(120, 255);
		MidletHarness.set(game.canvas, "running", true);
		game.gameThread = new Thread((Runnable) game.canvas);
		game.gameThread.start();
		// Trace: "AB", then delete makes it "A", the held A is never added, and B gives "AB"; had
		// the A been kept, the name would be "AAB".
		tapLetter(137, 205);
		assertEquals("AB", name());
	}

	@Test
	public void nameStopsAtEightLettersAndAnEmptyNameIsSavedAsQuestionMarks() {
		endLevelWithScoreAndPickMain(100);
		// Nine taps, but the name stops at eight letters; eight deletes then leave it empty.
		for (int i = 0; i < 9; i++) {
			tapLetter(35, 170);
		}
		assertEquals("AAAAAAAA", name());
		for (int i = 0; i < 8; i++) {
			game.tap(120, 255);
		}
		assertEquals("", name());
		game.key(SOFT_LEFT);
		assertEquals("HIGH_SCORES", game.state());
		// An empty name is saved as five question marks, in first place with the score of 100.
		assertEquals("?????", game.records("BottleShooterName").get(0));
		assertEquals("100", game.records("BottleShooterScore").get(0));
	}

	@Test
	public void rightSoftKeyLeavesNameEntryWithoutSaving() {
		endLevelWithScoreAndPickMain(100);
		tapLetter(35, 170);
		game.tap(200, 295);
		assertEquals("MAIN_MENU", game.state());
		assertEquals(SEEDED_SCORES, game.records("BottleShooterScore"));
		assertEquals(SEEDED_NAMES, game.records("BottleShooterName"));
	}

	@Test
	public void aScoreBeatingNoStoredScoreGoesStraightToTheMenu() {
		// 5 is below the lowest stored score, 10, so no name is asked for and nothing is written.
		endLevelWithScoreAndPickMain(5);
		assertEquals("MAIN_MENU", game.state());
		assertEquals(SEEDED_SCORES, game.records("BottleShooterScore"));
	}
}
