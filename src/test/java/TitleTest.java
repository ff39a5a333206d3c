/*
 * Drives the title menu, reached afresh before each test: stepping through the five entries,
 * cycling music and sound and checking each is saved to its record, paging through help, opening
 * about, and backing out of the quit prompt.
 */
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TitleTest {

	@BeforeEach
	void title() {
		Game.title();
	}

	@Test
	void entriesCycleAndSettingsAreSaved() throws Exception {
		Game.set("menuSelection", 1);
		// Right from entry 1 steps to 5 then wraps to 1; left from 1 wraps to 5.
		int[] right = { 2, 3, 4, 5, 1 };
		for (int next : right) {
			Game.press(Game.RIGHT);
			assertEquals(next, Game.i("menuSelection"));
		}
		Game.press(Game.LEFT);
		assertEquals(5, Game.i("menuSelection"));

		// Left from 5 reaches entry 4, whose select cycles musicSetting 0, 1, 2, 0 and writes each
		// to record 2.
		Game.press(Game.LEFT);
		for (int setting : new int[] { 1, 2, 0 }) {
			Game.frames(4);
			Game.press(Game.FIRE);
			assertEquals(setting, Game.i("musicSetting"));
			assertEquals(setting, Game.record(2));
		}

		// Right moves to entry 5, whose select toggles soundOn and writes it to record 3.
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertEquals(0, Game.i("soundOn"));
		assertEquals(0, Game.record(3));
		Game.press(Game.FIRE);
		assertEquals(1, Game.i("soundOn"));
		assertEquals(1, Game.record(3));
	}

	@Test
	void helpPages() {
		Game.set("menuSelection", 2);
		Game.press(Game.FIRE);
		assertEquals(100, GameCanvas.screenState);
		int pages = Game.i("helpPageCount");
		assertTrue(pages >= 2, "the help text fills more than one page");
		Game.press(Game.DOWN);
		assertEquals(1, Game.i("helpPage"));
		Game.press(Game.UP);
		Game.press(Game.UP);
		assertEquals(0, Game.i("helpPage"), "up stops at the first page");
		// One press past the page count proves the clamp at the last page.
		for (int i = 0; i < pages + 1; i++)
			Game.press(Game.DOWN);
		assertEquals(pages - 1, Game.i("helpPage"), "down stops at the last page");
		Game.press(Game.FIRE);
		assertEquals(0, Game.i("helpPage"), "select wraps to the first page");
		Game.press(Game.SOFT_LEFT);
		assertEquals(0, GameCanvas.screenState);
	}

	@Test
	void aboutPages() {
		Game.set("menuSelection", 3);
		Game.press(Game.FIRE);
		assertEquals(300, GameCanvas.screenState);
		String[] lines = (String[]) Game.get("infoLines");
		assertEquals("[h]Gem Puzzle", lines[0]);
		assertEquals(Game.text(28) + " 1.0.0", lines[1]);
		Game.press(Game.SOFT_LEFT);
		assertEquals(0, GameCanvas.screenState);
	}

	@Test
	void quitPromptLeftKeyGoesBack() {
		// The left soft key on the title opens the quit prompt, state 301, whose own left key
		// returns to the title.
		Game.press(Game.SOFT_LEFT);
		assertEquals(301, GameCanvas.screenState);
		assertEquals(Game.text(6), Game.message(0));
		assertEquals(Game.text(5), Game.message(1));
		Game.press(Game.SOFT_LEFT);
		assertEquals(0, GameCanvas.screenState);
	}
}
