import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GameOverTest {

	/** Plays a game whose time is out at the next push, and leaves the results for the title. */
	static void gameOver(int score) {
		Game.title();
		Game.play();
		Game.board(Game.CALM, 2, 4);
		Game.between(() -> {
			Game.set("score", score);
			GameCanvas.timeLeft = 10;
		});
		Game.push(6);
		Game.until(() -> GameCanvas.screenState == 58 && Game.i("stateTimer") == 0);
		Game.press(Game.FIRE);
		Game.until(() -> GameCanvas.screenState == 0);
	}

	@Test
	void timeOutShowsTheResultsAndAHigherScoreIsSaved() throws Exception {
		gameOver(1230);
		assertEquals(1230, GameCanvas.highScore);
		assertEquals(1230, Game.record(1));
		gameOver(50);
		assertEquals(1230, GameCanvas.highScore, "a lower score keeps the high score");
		assertEquals(1230, Game.record(1));
	}
}
