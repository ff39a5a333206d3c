/*
 * Checks the language menu on the one running MIDlet: the splash comes first, then the menu's
 * names, then up and down moving and wrapping the choice while the quit label changes language,
 * and last, selecting loads that language. The order annotation matters because the second test
 * relies on the menu the first one waited for.
 */
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LanguageMenuTest {

	@Test
	@Order(1)
	void splashThenLanguageMenu() {
		Game.start();
		assertEquals(0, Game.i("gameState"), "the splash shows first");
		Game.until(() -> Game.i("gameState") == 1);
		String[] names = (String[]) Game.get("menuItems");
		assertEquals("English", names[0]);
		assertEquals("Español", names[4]);
	}

	@Test
	@Order(2)
	void upAndDownWrapAndSelectLoadsTheLanguage() {
		GameCanvas.frameInterval = 20;
		assertEquals("QUIT", Game.message(0));
		Game.press(Game.UP);
		assertEquals(4, Game.i("menuIndex"));
		assertEquals("SALIR", Game.message(0));
		Game.press(Game.DOWN);
		assertEquals(0, Game.i("menuIndex"));
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals("ESCI", Game.message(0));
		Game.press(Game.DOWN);
		assertEquals("ENDE", Game.message(0));
		// Three downs from entry 0 leave entry 3 chosen, so title() presses select on it.
		Game.title();
		Game.frames(2);
		assertEquals("Spiel starten", Game.text(14));
		assertEquals("Beenden", Game.message(0));
	}
}
