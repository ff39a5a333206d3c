/*
 * Plays on the shared MIDlet: dealing a new game, moving the player, pushing a row, pausing and
 * leaving, and cycling sound with the right soft key. The title is reached once before all tests,
 * and each test enters play through Game.play, which keeps a running game or starts one from the
 * title.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayTest {
	@BeforeAll
	static void start() {
		Game.title();
	}

	@Test
	void newGameDealsAFreshBoard() {
		Game.title();
		Game.set("menuSelection", 1);
		Game.press(Game.FIRE);
		// The new game passes through state 111 before play resumes in state 1.
		Game.until(() -> Game.i("screenState") == 111);
		Game.until(() -> Game.i("screenState") == 1);
		int[][] board = Game.board();
		for (int x = 1; x <= 6; x++) {
			for (int y = 1; y <= 7; y++)
				assertTrue(board[x][y] >= 1 && board[x][y] <= 4, "colour at " + x + "," + y);
			// Row y 8 below the board holds 9 in every column.
			assertEquals(9, board[x][8]);
		}
		assertEquals(0, Game.i("score"));
		assertEquals(1000, GameCanvas.timeLeft);
		assertEquals(5, GameCanvas.lives);
	}

	@Test
	void movePushAndClear() {
		Game.play();
		Game.press(Game.UP);
		// Nine presses for seven rows, so the clamp at row 0 is reached from any starting row.
		for (int i = 0; i < 8; i++)
			Game.press(Game.UP);
		assertEquals(0, GameCanvas.rowIndex, "up stops at the top row");
		for (int i = 0; i < 8; i++)
			Game.press(Game.DOWN);
		assertEquals(6, GameCanvas.rowIndex, "down stops at the bottom row");
		Game.press(Game.RIGHT);
		assertEquals(1, GameCanvas.columnSide);
		Game.press(Game.LEFT);
		assertEquals(0, GameCanvas.columnSide);

		Game.board(Game.CALM, 2, 4);
		Game.push(6);
		int[][] board = Game.board();
		// Row y 7 "412341" shifts right to "241234"; the 1 leaving x 6 lands at the top of x 1.
		assertEquals(1, board[1][1], "the gem pushed out at x 6 re-enters at the top of x 1");
		assertEquals("241234", row(board, 7));
		assertEquals("112341", row(board, 1));

		// A run of three yellow gems down x 4 clears on the next push and scores 10.
		Game.board(Game.run(3, 3), 2, 4);
		int score = Game.i("score");
		Game.push(6);
		assertEquals(score + 10, Game.i("score"));
		for (int x = 1; x <= 6; x++)
			for (int y = 1; y <= 7; y++)
				assertTrue(Game.board()[x][y] != 0, "refilled at " + x + "," + y);
	}

	/**
	 * Reads row y as a six-digit string, x 1 first, in the notation Game.board takes.
	 */
	static String row(int[][] board, int y) {
		StringBuilder s = new StringBuilder();
		for (int x = 1; x <= 6; x++)
			s.append(board[x][y]);
		return s.toString();
	}

	@Test
	void pauseResumeAndLeave() {
		Game.play();
		Game.press(Game.SOFT_LEFT);
		// The left soft key pauses at once into state 400; the prompt's left key resumes and its
		// right key leaves.
		assertEquals(400, GameCanvas.screenState);
		// The test waits for countdown to run out before reading labels or pressing again.
		Game.until(() -> GameCanvas.countdown == 0);
		assertEquals(Game.text(1), Game.message(0));
		assertEquals(Game.text(4), Game.message(1));
		Game.press(Game.SOFT_LEFT);
		assertEquals(1, GameCanvas.screenState, "the left key resumes");

		Game.until(() -> GameCanvas.countdown == 0);
		// hideNotify and showNotify run on the event thread, as the host would call them.
		Game.between(() -> Game.canvas.hideNotify());
		assertEquals(400, GameCanvas.screenState, "hiding the game pauses it");
		Game.between(() -> Game.canvas.showNotify());
		Game.until(() -> GameCanvas.countdown == 0);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, GameCanvas.screenState, "the right key returns to the title");
	}

	@Test
	void soundKeyCycles() {
		Game.play();
		// The right soft key walks three states: sound off, then music off as musicSetting 2, then
		// both back on.
		assertEquals(0, Game.i("musicSetting"));
		assertEquals(1, Game.i("soundOn"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.i("musicSetting"));
		assertEquals(0, Game.i("soundOn"), "sound off");
		Game.press(Game.SOFT_RIGHT);
		assertEquals(2, Game.i("musicSetting"), "music off");
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.i("musicSetting"), "music back");
		assertEquals(1, Game.i("soundOn"), "sound back");
	}
}
