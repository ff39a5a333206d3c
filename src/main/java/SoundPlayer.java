/*
 * Plays MIDI music and effects through players that loadPlayers creates, realizes and prefetches,
 * one per file in the track table. Callers post a bit-flag code with requestTrack, and run plays
 * it through playTrack. playTrack maps the flag to a table index, stops the current player, sets
 * looping and volume, then starts the chosen player. The current player and the controller are
 * static, so all instances share them.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {

	private static Player currentPlayer;
	private static GameCanvas controller = null;
	private int pendingTrack = -1;

	private static final String[] trackFiles = { /* 0 */
			"mh_bgm_001.mid", /* 1 */
			"mh_bgm_002.mid", /* 2 */
			"mh_bgm_003.mid", /* 3 */
			"mh_bgm_004.mid", /* 4 */
			"mh_bgm_005.mid", /* 5 */
			"mh_bgm_006.mid", /* 6 */
			"mh_bgm_007.mid", /* 7 */
			"mh_se_001.mid", /* 8 */"mh_se_002.mid", /* 9 */"mh_se_003.mid",
			/* 10 */"mh_se_004.mid", /* 11 */"mh_se_005.mid",
			/* 12 */"mh_se_006.mid", /* 13 */"mh_se_007.mid" };

	private static Player[] players;
	int currentTrack = -1;

	SoundPlayer(GameCanvas controller) {
		SoundPlayer.controller = controller;
	}

	public final void run() {
		if (this.pendingTrack != -1) {
			this.playTrack(this.pendingTrack);
		}
		this.pendingTrack = -1;
	}

	public final void loadPlayers() {
		// A failure logs the index and moves on; if createPlayer threw, that slot stays null.
		players = new Player[trackFiles.length];
		for (int i = 0; i < trackFiles.length; i++) {
			try {
				players[i] = Manager.createPlayer(getClass()
						.getResourceAsStream(
								new StringBuffer().append("/")
										.append(trackFiles[i]).toString()),
						"audio/midi");
				players[i].realize();
				players[i].prefetch();
			} catch (Exception e) {
				ConsoleLog.log(new StringBuffer()
						.append("blad przy init dzwiekow ").append(i)
						.toString());
			}
		}
	}

	private void selectPlayer(int track) {
		try {
			currentPlayer = players[track];
			this.currentTrack = track;

			// Polls up to five times, sleeping 1 ms each, for the REALIZED state, then goes on
			// either way.
			for (int i = 0; i < 5; i++) {
				if (currentPlayer.getState() == Player.REALIZED) {
					break;
				}
				Thread.sleep(1);
			}

		} catch (Exception ignored) {
		}
	}

	public final void requestTrack(int track) {
		// A code of -1 stops playback at once instead of waiting for run. Any other code waits in
		// pendingTrack until run, and a later request replaces one not yet played.
		if (track == -1) {
			this.stop();
			this.pendingTrack = -1;
		} else {
			this.pendingTrack = track;
		}
	}

	private synchronized boolean playTrack(int track) {
		int trackIndex = -1;
		// Codes are single bits; for example 128 selects table index 3 and 8192 selects 6.
		// Unlisted codes leave the index at -1 and play nothing.
		switch (track) {
		case -1:
			this.stop();
			break;
		case 1:
			trackIndex = 0;
			break;
		case 2:
			trackIndex = 1;
			break;
		case 4:
			trackIndex = 2;
			break;
		case 8:
			trackIndex = 7;
			break;
		case 16:
			trackIndex = 8;
			break;
		case 32:
			trackIndex = 9;
			break;
		case 64:
			trackIndex = 10;
			break;
		case 128:
			trackIndex = 3;
			break;
		case 256:
			trackIndex = 4;
			break;
		case 512:
			trackIndex = 5;
			break;
		case 1024:
			trackIndex = 11;
			break;
		case 2048:
			trackIndex = 12;
			break;
		case 4096:
			trackIndex = 13;
			break;
		case 8192:
			trackIndex = 6;
			break;
		}

		if (trackIndex == -1) {
			return true;
		}

		// A request for the track already current stops it but keeps currentTrack, and it is
		// restarted below. Any other track stops the old player, clearing currentTrack, before the
		// new one is selected.
		if (this.currentTrack == trackIndex) {
			this.stopCurrent(false);
		} else {
			this.stop();
			this.selectPlayer(trackIndex);
		}

		// A track whose player failed to load plays nothing.
		if (currentPlayer == null) {
			return true;
		}

		try {
			// Table indices 0, 1 and 4 loop without end; the others keep the player's own loop
			// count.
			if (trackIndex == 0 || trackIndex == 1 || trackIndex == 4) {
				currentPlayer.setLoopCount(-1);
			}

			// With music setting 3, the level is 30.
			// A player without a volume control plays at its own level.
			VolumeControl volumeControl = (VolumeControl) currentPlayer
					.getControl("VolumeControl");
			if (volumeControl != null)
				volumeControl.setLevel(VolumeLevels.levels[GameCanvas.getMusicSetting()]);

			currentPlayer.start();
		} catch (MediaException ignored) {
		}

		return true;
	}

	public final void stop() {
		this.stopCurrent(true);
	}

	private void stopCurrent(boolean resetTrack) {
		if (currentPlayer != null) {
			try {
				if (currentPlayer != null
						&& currentPlayer.getState() != Player.CLOSED
						&& currentPlayer.getState() == Player.STARTED) {
					try {
						currentPlayer.setMediaTime(-1L);
					} catch (Exception ignored) {
					}
				}
				currentPlayer.stop();
			} catch (Exception ignored) {
			}

			// stopCurrent(false) leaves currentTrack set so playTrack can recognise a replay of
			// the same track.
			if (resetTrack)
				this.currentTrack = -1;
		}
	}

}
