/*
 * Exercises the game rules with fixed boards: run scores and the chain multiplier, special gems
 * from runs of five, mission conditions, the time drain, and three static helpers reached by
 * reflection for wrapping, key mapping and paging. steps() is the shared driver: it lays out a
 * board with refills alternating 2 and 4, pushes row y 7, and samples the score after each chain
 * step while the game sits in state 9. Each test begins with a fresh game from the title.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RulesTest {

	@BeforeEach
	void newGame() {
		Game.title();
		Game.play();
	}

	/** Lays out the board, pushes the bottom row and returns the score of each chain step. */
	static int[] steps(String[] rows, int count) {
		Game.board(rows, 2, 4);
		int[] scores = new int[count + 1];
		scores[0] = Game.i("score");
		Game.throwRow(6);
		for (int step = 1; step <= count; step++) {
			int s = step;
			// clearedCount counts chain steps, so state 9 with at least s of them done means step
			// s has been scored.
			Game.until(() -> GameCanvas.screenState == 9 && GameCanvas.clearedCount >= s);
			scores[step] = Game.i("score");
		}
		// A push ends in play, state 1, or in state 60 when a mission was met.
		Game.until(() -> GameCanvas.screenState == 1 || GameCanvas.screenState == 60);
		return scores;
	}

	@Test
	void runScoresAndChainMultiplier() {
		int[] four = steps(Game.run(2, 4), 1);
		assertEquals(20, four[1] - four[0], "a run of four");
		String[] two = Game.run(3, 3);
		// Three 1s side by side in row y 7 make a second run in the same step.
		two[6] = "231113";
		int[] both = steps(two, 1);
		assertEquals(30, both[1] - both[0], "two runs of three in one step and 10 for the second run");

		String[] chain = Game.run(3, 3);
		chain[3] = "412311";
		Game.between(() -> {
			// Column 0 is each gauge's colour, column 1 its level: gauge 0 takes colour 3 at 40,
			// gauge 1 colour 1 at 0.
			Game.canvas.matchBoard[0][0] = 3;
			Game.canvas.matchBoard[1][0] = 1;
			Game.canvas.matchBoard[0][1] = 40;
			Game.canvas.matchBoard[1][1] = 0;
		});
		int[] chained = steps(chain, 2);
		assertEquals(10, chained[1] - chained[0], "first step");
		assertEquals(20, chained[2] - chained[1], "the second step doubles a run of three");
		assertTrue(GameCanvas.bestCombo >= 2);
		assertEquals(44, Game.canvas.matchBoard[0][1], "a gauge stops at 44");
		assertEquals(1, Game.canvas.matchBoard[0][2], "and is full");
		assertEquals(7, Game.canvas.matchBoard[1][1], "5 + 2 in the second step");
	}

	@Test
	void runsOfFiveFeedASpecialGem() {
		steps(Game.run(3, 5), 1);
		int sevens = 0;
		for (int x = 1; x <= 6; x++)
			for (int y = 1; y <= 7; y++)
				sevens += Game.board()[x][y] == 7 ? 1 : 0;
		assertEquals(1, sevens);
		assertEquals(0, GameCanvas.garbageCount);
	}

	/** Sets up a mission in play, clears the board's runs and tells whether the mission was met. */
	static boolean met(int mode, String[] rows, Runnable setup) {
		Game.title();
		Game.play();
		Game.between(() -> {
			GameCanvas.boardMode = mode;
			GameCanvas.levelMode = 0;
			GameCanvas.targetColor = 2;
			GameCanvas.goalCount = mode == 7 ? 4 : 3;
			GameCanvas.jewelIndex = 0;
			setup.run();
		});
		steps(rows, 1);
		// Met shows as levelMode 2 or, once the level clear has begun, state 60.
		boolean met = GameCanvas.levelMode == 2 || GameCanvas.screenState == 60;
		for (int i = 0; !met && i < 3; i++)
			assertEquals(0, Game.canvas.matchBoard[i][1], "missions fill no gauge");
		return met;
	}

	@Test
	void missionConditions() {
		Runnable none = () -> {
		};
		assertEquals(false, met(1, Game.run(2, 3), none), "mission 1 wants four");
		assertEquals(true, met(1, Game.run(2, 4), none));
		assertEquals(false, met(6, Game.run(2, 4), none), "mission 6 wants five");
		assertEquals(true, met(6, Game.run(2, 5), none));
		// clearedCount 2 plus this push's one step makes three, short of mission 7's four yet
		// enough for mission 2's goal of three.
		assertEquals(false, met(7, Game.run(2, 3), () -> GameCanvas.clearedCount = 2), "mission 7 wants four steps");
		assertEquals(true, met(2, Game.run(2, 3), () -> GameCanvas.clearedCount = 2));
		// Order 4, 3, 2; jewelIndex counts how many colours of it are done.
		int[] order = { 4, 3, 2 };
		Runnable jewels = () -> System.arraycopy(order, 0, Game.canvas.targetJewels, 0, 3);
		assertEquals(false, met(3, Game.run(2, 3), () -> {
			jewels.run();
			GameCanvas.jewelIndex = 1;
		}));
		assertEquals(0, GameCanvas.jewelIndex, "another colour starts the order again");
		assertEquals(false, met(3, Game.run(4, 3), () -> {
			jewels.run();
			GameCanvas.jewelIndex = 2;
		}));
		assertEquals(1, GameCanvas.jewelIndex, "the first colour counts as the first step");
		assertEquals(true, met(3, Game.run(2, 3), () -> {
			jewels.run();
			GameCanvas.jewelIndex = 2;
		}));
		String[] two = Game.run(3, 3);
		two[6] = "231113";
		// Mission 5 wants a run of colour 3 and one of colour 1 in the same push; only the layout
		// two has both.
		Runnable colours = () -> {
			GameCanvas.jewelColorA = 3;
			GameCanvas.jewelColorB = 1;
		};
		assertEquals(false, met(5, Game.run(3, 3), colours), "mission 5 wants both colours");
		assertEquals(true, met(5, two, colours));
	}

	/** Time lost per game step while playing at the given level and time. */
	static int drain(int level, int time) {
		// Time and animTick before and after, so the result is time lost per animTick.
		int[] seen = new int[4];
		Game.between(() -> {
			GameCanvas.levelNumber = level;
			GameCanvas.timeLeft = time;
			GameCanvas.inputLock = 0;
			seen[0] = GameCanvas.timeLeft;
			seen[1] = Game.i("animTick");
		});
		Game.frames(3);
		Game.between(() -> {
			seen[2] = GameCanvas.timeLeft;
			seen[3] = Game.i("animTick");
		});
		// Worked: 800 falling to 794 over 3 ticks gives 2.
		return (seen[0] - seen[2]) / (seen[3] - seen[1]);
	}

	@Test
	void timeDrainAndItsFloor() {
		assertEquals(2, drain(0, 800));
		assertEquals(12, drain(5, 800));
		assertEquals(2, drain(5, 60), "below 100 the drain slows");
		// From 12 a drain of 2 would pass below 10 within three ticks, so this shows the floor
		// holding time at 10 and raising lowTimeFlag.
		drain(0, 12);
		assertEquals(10, GameCanvas.timeLeft, "and stops at 10");
		assertEquals(1, GameCanvas.lowTimeFlag);
		// boardMode 1 puts a mission in play, which drains at its own rate.
		Game.between(() -> GameCanvas.boardMode = 1);
		assertEquals(9, drain(0, 800), "missions drain 9");
		drain(0, 12);
		assertEquals(10, GameCanvas.timeLeft);
	}

	/**
	 * Calls a static GameCanvas method by reflection, hence the null receiver.
	 */
	static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	@Test
	void splitTextWrapsAtSpacesAndNewlines() throws Exception {
		Font font = GameCanvas.smallFont;
		Class<?>[] types = { String.class, int.class, Font.class };
		// One pixel wider than "ab ab" fits two words a line but not three, so five words wrap as
		// 2, 2 and 1.
		int width = font.stringWidth("ab ab") + 1;
		assertArrayEquals(new String[] { "ab ab", "ab ab", "ab" },
				(String[]) call("splitText", types, "ab ab ab ab ab", width, font));
		assertArrayEquals(new String[] { "one", "two three" },
				(String[]) call("splitText", types, "one\ntwo three", width * 2, font));
		assertArrayEquals(new String[] { "one" }, (String[]) call("splitText", types, "one", width, font));
	}

	@Test
	void keyMapFoldsKeysOntoGameActions() throws Exception {
		// Pairs of raw key code and the action keyMap must return; -300 is the expected result for
		// keys 49 and 35.
		int[][] map = { { 53, -5 }, { 103, -5 }, { -5, -5 }, { 50, -1 }, { 116, -1 }, { 1, -1 }, { 56, -2 },
				{ 98, -2 }, { 52, -3 }, { 102, -3 }, { 54, -4 }, { 104, -4 }, { -6, -6 }, { -7, -7 },
				{ 49, -300 }, { 35, -300 } };
		for (int[] pair : map)
			assertEquals(pair[1], call("keyMap", new Class<?>[] { int.class }, pair[0]), "key " + pair[0]);
	}

	/** Index of the first line after the page that starts at start, drawn as the screens do. */
	static int pageEnd(String[] lines, int count, int start) {
		// Mirrors the drawing layout: lines start at y 21 and stop before 218 less a large line
		// and 4; lines starting "[h]" take the large font's height.
		int bottom = 218 - GameCanvas.fontHeightLarge - 4;
		int y = 0;
		int k = start;
		// A line is added while the running top still lies above bottom, so the last line may
		// start just above it.
		for (; k < count && 21 + y < bottom; k++)
			y += lines[k].startsWith("[h]") ? GameCanvas.fontHeightLarge : GameCanvas.fontHeightSmall;
		return k;
	}

	/**
	 * Reads a text's lines, line count, page starts and page count by field name and checks the
	 * pages tile the text.
	 */
	void pagesCoverAllLines(String lines, String count, String starts, String pages) {
		String[] text = (String[]) Game.get(lines);
		int n = Game.i(count);
		int[] first = (int[]) Game.get(starts);
		int p = Game.i(pages);
		assertTrue(p >= 1 && p <= 10 && n <= 60);
		assertEquals(0, first[0]);
		for (int i = 0; i < p; i++) {
			// The last page runs to the line count.
			int next = i + 1 < p ? first[i + 1] : n;
			assertTrue(first[i] < next, lines + " page " + i + " moves on");
			// Each page's drawn area must reach the next page's start, so no line falls between
			// pages.
			assertTrue(pageEnd(text, n, first[i]) >= next, lines + " page " + i + " leaves no line out");
		}
	}

	@Test
	void helpAndAboutPaging() {
		pagesCoverAllLines("helpLines", "helpCount", "helpPageStarts", "helpPageCount");
		pagesCoverAllLines("infoLines", "infoCount", "infoPageStarts", "infoPageCount");
	}
}
