/*
 * Ends the MIDlet from the language menu with the left soft key, leaving no canvas.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;

class MenuQuitTest {

	@Test
	void leftSoftKeyOnTheLanguageMenuEndsTheMidlet() {
		Game.start();
		Game.until(() -> Game.i("gameState") == 1);
		Game.press(Game.SOFT_LEFT);
		Game.until(() -> Game.canvas() == null);
		assertNull(Game.canvas());
	}
}
