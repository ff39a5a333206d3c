/*
 * Checks how the sound player turns event codes into tracks and how it copes with tracks that
 * cannot play. The first test calls requestTrack and run together on the event thread so the
 * choice is made at once; the second sets the game's pending event instead and lets frames pass.
 */
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class MusicTest {

	/**
	 * Reads a static field of SoundPlayer by reflection, hence the null receiver.
	 */
	static Object field(String name) throws ReflectiveOperationException {
		Field f = SoundPlayer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	void eventCodesPickTracks() throws Exception {
		Game.title();
		SoundPlayer sound = (SoundPlayer) Game.get("soundPlayer");
		Player[] players = (Player[]) field("players");
		for (Player p : players)
			assertNotNull(p, "every track has a player");
		// Pairs of event code and expected track; -1 expects no track, and the last player must be
		// left prefetched rather than started.
		int[][] picks = { { 1, 0 }, { 128, 3 }, { 3, 3 }, { 8192, 6 }, { -1, -1 } };
		for (int[] pick : picks) {
			Game.between(() -> {
				sound.requestTrack(pick[0]);
				sound.run();
			});
			assertEquals(pick[1], sound.currentTrack, "event " + pick[0]);
			Player current = (Player) field("currentPlayer");
			if (pick[1] >= 0)
				assertSame(players[pick[1]], current);
			assertEquals(pick[1] >= 0 ? Player.STARTED : Player.PREFETCHED, current.getState());
		}
	}

	@Test
	void tracksWithoutPlayerOrVolumeControlLeaveFramesRunning() throws Exception {
		Game.title();
		SoundPlayer sound = (SoundPlayer) Game.get("soundPlayer");
		Player[] players = (Player[]) field("players");
		Player[] loaded = players.clone();
		players[0] = null;
		// Track 0 gets no player and track 1 one over an empty stream; each must still become the
		// current track.
		players[1] = Manager.createPlayer(new ByteArrayInputStream(new byte[0]), "audio/x-wav");
		try {
			for (int event = 1; event <= 2; event++) {
				int e = event;
				Game.between(() -> {
					sound.stop();
					Game.set("musicSetting", 0);
					Game.set("pendingSoundEvent", e);
				});
				Game.frames(3);
				assertEquals(e - 1, sound.currentTrack, "event " + e);
			}
		} finally {
			// The players array is shared with every later test, so the loaded players go back
			// even when an assertion fails.
			System.arraycopy(loaded, 0, players, 0, loaded.length);
		}
	}
}
