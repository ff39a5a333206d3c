import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class MusicTest {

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
}
