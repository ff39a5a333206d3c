/*
 * Drives missions on a game in play: full gauges start a mission, meeting it clears the level and
 * turns time into points, three special gems clear by colour, and clearing level seven leads
 * through the ending to the results. Each test starts from the title with a fresh game.
 */
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MissionTest {
	/**
	 * Written on the event thread; at() returns a copy so a later sample leaves earlier results
	 * unchanged.
	 */
	int[] seen = new int[2];

	@BeforeEach
	void play() {
		Game.title();
		Game.play();
	}

	/** Waits for a state and reads the score and the time left there, between two frames. */
	int[] at(int state) {
		Game.until(() -> GameCanvas.screenState == state);
		Game.between(() -> {
			seen[0] = Game.i("score");
			seen[1] = GameCanvas.timeLeft;
		});
		return seen.clone();
	}

	@Test
	void fullGaugesStartAMissionAndMeetingItClearsTheLevel() {
		// Setting the third column of matchBoard marks each gauge full, which is enough to start a
		// mission, seen as state 32.
		Game.between(() -> {
			for (int i = 0; i < 3; i++)
				Game.canvas.matchBoard[i][2] = 1;
		});
		Game.until(() -> GameCanvas.screenState == 32);
		assertEquals(GameCanvas.levelModeTable[0], GameCanvas.boardMode);
		Game.until(() -> GameCanvas.screenState == 1);
		for (int i = 0; i < 3; i++)
			assertEquals(0, Game.canvas.matchBoard[i][2], "gauge " + i + " starts empty again");

		// Mission 1: a run of four in the target colour, down x 4.
		Game.board(Game.run(GameCanvas.targetColor, 4), 2, 4);
		Game.push(6);
		int[] clear = at(60);
		int[] converted = at(63);
		// Worked check: score 500 and 430 time at state 60 must read 500 + 1000 + 43 * 100 = 5800
		// at state 63, since the division drops the time's last digit.
		assertEquals(clear[0] + 1000 + clear[1] / 10 * 100, converted[0], "level bonus and time into points");
		Game.until(() -> GameCanvas.screenState == 1);
		assertEquals(1, GameCanvas.levelNumber);
		assertEquals(4, GameCanvas.colorCount);

		// levelMode 2 is the met state, as met() in RulesTest reads it, so the game moves on to
		// level 2 with no push.
		Game.between(() -> GameCanvas.levelMode = 2);
		Game.until(() -> GameCanvas.levelNumber == 2 && GameCanvas.screenState == 1);
		assertEquals(5, GameCanvas.colorCount, "a fifth colour from level 2");
	}

	@Test
	void threeSpecialGemsClearEveryGemOutsideTheGaugeColours() {
		// Gauges of colours 1, 2 and 3, so the clear takes every 4 and every 7.
		Game.between(() -> {
			for (int i = 0; i < 3; i++)
				Game.canvas.matchBoard[i][0] = i + 1;
		});
		Game.board(Game.run(7, 3), 2, 4);
		int score = Game.i("score");
		Game.throwRow(6);
		Game.until(() -> GameCanvas.screenState == 85);
		Game.until(() -> GameCanvas.screenState == 9);
		int[][] board = new int[8][9];
		int[][] marks = new int[8][9];
		Game.between(() -> {
			for (int x = 1; x <= 6; x++)
				for (int y = 1; y <= 7; y++) {
					board[x][y] = Game.board()[x][y];
					marks[x][y] = Game.canvas.clearMark[x][y];
				}
			seen[0] = Game.i("score");
		});
		int fours = 0;
		for (int x = 1; x <= 6; x++)
			for (int y = 1; y <= 7; y++) {
				// A cell is marked exactly when it holds 4 or 7.
				assertEquals(board[x][y] == 4 || board[x][y] == 7, marks[x][y] != 0, "cell " + x + "," + y);
				fours += board[x][y] == 4 ? 1 : 0;
			}
		// Eleven 4s: two in each of rows y 1, 3, 5 and 7 and one in each of rows 2, 4 and 6.
		assertEquals(11, fours);
		// Worked number: a score of 200 must read 200 + 1100 + 1000 = 2300.
		assertEquals(score + fours * 100 + 1000, seen[0], "100 a gem and 1000 for the run of 7s");
	}

	@Test
	void clearingLevelSevenLeadsThroughTheEndingToTheResults() {
		Game.between(() -> {
			GameCanvas.levelNumber = 7;
			GameCanvas.levelMode = 2;
		});
		int[] cleared = at(63);
		int[] ending = at(71);
		// The ending adds exactly 10000 to the score left after the level's conversion.
		assertEquals(cleared[0] + 10000, ending[0]);
		Game.until(() -> Game.i("stateTimer") == 0);
		Game.press(Game.FIRE);
		Game.until(() -> GameCanvas.screenState == 58);
	}
}
