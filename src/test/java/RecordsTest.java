/*
 * Checks the game's record store across a restart: a fresh store holds four records, and a high
 * score written straight into record 1 and the settings chosen on the title survive quitting the
 * MIDlet and starting it again in the same JVM.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RecordsTest {

	@Test
	void freshStoreThenQuitAndStartAgainReadsTheSettingsBack() throws Exception {
		Game.start();
		Game.until(() -> Game.i("gameState") == 1);
		// Two downs choose language 2, which the restart must read back.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.title();
		// Records 1 to 4: high score, musicSetting, soundOn and the language index, 2 here.
		int[] fresh = { 0, 0, 1, 2 };
		for (int id = 1; id <= 4; id++)
			assertEquals(fresh[id - 1], Game.record(id), "record " + id);
		RecordStore store = RecordStore.openRecordStore("reirei", false);
		assertEquals(4, store.getNumRecords());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeInt(4560);
		store.setRecord(1, bytes.toByteArray(), 0, 4);
		store.closeRecordStore();

		// Entry 4 cycles music from 0 to 1 and entry 5 turns sound from 1 to 0, the values read
		// back after the restart.
		Game.set("menuSelection", 4);
		Game.press(Game.FIRE);
		Game.set("menuSelection", 5);
		Game.press(Game.FIRE);
		// The left soft key opens the quit prompt and its right key confirms.
		Game.press(Game.SOFT_LEFT);
		Game.press(Game.SOFT_RIGHT);
		Game.until(() -> Game.canvas() == null);
		assertNull(Game.canvas(), "the quit prompt's right key ends the MIDlet");

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Game.until(() -> Game.canvas() != null);
		assertEquals(2, Game.i("menuIndex"), "the language is read back");
		Game.title();
		assertEquals(1, Game.i("musicSetting"));
		assertEquals(0, Game.i("soundOn"));
		assertEquals(4560, GameCanvas.highScore);
		assertEquals("Nuova partita", Game.text(14));
	}
}
