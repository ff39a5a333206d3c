import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helper: starts the MIDlet once per test JVM in MicroEmulator's headless mode, as the host
 * does, and drives its GameCanvas with device key codes delivered on the display's event thread.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/** Spawn row and rows y 1..7 with no run of three; pushing row y 7 from the left makes none. */
	static final String[] CALM = { "111111", "412341", "234123", "412341", "234123", "412341", "234123",
			"412341" };
	static GameCanvas canvas;

	static GameCanvas start() {
		if (canvas == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
					System.getProperty("midlet.jad"), "MagicalHammer" });
			until(() -> canvas() != null);
		}
		return canvas;
	}

	/** The current GameCanvas, or null once the MIDlet has ended. */
	static GameCanvas canvas() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Object current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
		canvas = current instanceof GameCanvas ? (GameCanvas) current : null;
		return canvas;
	}

	/**
	 * Starts the MIDlet and picks the language at menuIndex, or, once a language is loaded, sets
	 * the title state; then waits for the title screen to take input.
	 */
	static GameCanvas title() {
		start();
		until(() -> i("gameState") != 0);
		GameCanvas.frameInterval = 20;
		if (i("gameState") == 1)
			press(FIRE);
		else
			between(() -> GameCanvas.screenState = 0);
		until(() -> i("gameState") == 3 && i("screenState") == 0 && i("exitTimer") == 0);
		return canvas;
	}

	/** Runs r on the event thread between two frames, where the host delivers keys too. */
	static void between(Runnable r) {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(canvas.midlet).callSerially(() -> {
			r.run();
			done.countDown();
		});
		try {
			assertTrue(done.await(10, TimeUnit.SECONDS), "the event thread did not run");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses a key and waits until the game has read it. */
	static void press(int keyCode) {
		int[] tick = new int[1];
		between(() -> {
			canvas.keyPressed(keyCode);
			tick[0] = i("tickCounter");
		});
		until(() -> i("tickCounter") >= tick[0] + 2);
	}

	static void frames(int n) {
		int tick = i("tickCounter");
		until(() -> i("tickCounter") >= tick + n);
	}

	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out in screenState " + i("screenState"));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static Object get(String name) {
		try {
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(canvas);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int i(String name) {
		Object v = get(name);
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
	}

	static void set(String name, Object value) {
		try {
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(canvas, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts a game from the title, or keeps the one in play, and waits until it takes input. */
	static void play() {
		if (i("screenState") == 0) {
			set("menuSelection", 1);
			press(FIRE);
		}
		until(() -> i("screenState") == 1 && i("introTimer") == 0 && i("countdown") == 0);
	}

	/**
	 * Lays out the spawn row and rows y 1..7 (one string each, x 1..6 left to right) and makes
	 * every refill draw the given colours in turn.
	 */
	static void board(String[] rows, int... refills) {
		between(() -> {
			for (int y = 0; y <= 7; y++)
				for (int x = 1; x <= 6; x++) {
					canvas.board[x][y] = rows[y].charAt(x - 1) - '0';
					canvas.clearMark[x][y] = 0;
					canvas.clearDirection[x][y] = 0;
				}
			GameCanvas.random = new java.util.Random() {
				int next;

				public int nextInt() {
					return refills[next++ % refills.length] - 1;
				}
			};
			GameCanvas.timeLeft = 1000;
		});
	}

	/** The calm board with a run of the given colour and length down x 4 from y 1. */
	static String[] run(int colour, int length) {
		String[] rows = CALM.clone();
		for (int y = 1; y <= length; y++)
			rows[y] = rows[y].substring(0, 3) + colour + rows[y].substring(4);
		return rows;
	}

	/** Stands the player at the given row on the left and pushes it. */
	static void throwRow(int row) {
		between(() -> GameCanvas.rowIndex = row);
		press(FIRE);
	}

	/** Pushes a row and waits until the throw and its chain are over. */
	static void push(int row) {
		throwRow(row);
		until(() -> i("screenState") == 1 || i("screenState") >= 30 && i("screenState") < 80);
	}

	static int[][] board() {
		return canvas.board;
	}

	/** Reads a record of the game's store as the game writes it, a 4-byte int. */
	static int record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("reirei", false);
		byte[] data = store.getRecord(id);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data)).readInt();
	}

	static String text(int index) {
		return ((String[]) get("texts"))[index];
	}

	/** The game's message line at index: a soft-key label or a prompt. */
	static String message(int index) {
		return ((String[]) get("messages"))[index];
	}
}
