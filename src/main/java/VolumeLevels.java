/**
 * Maps music settings 0 to 3 to volume levels on a 0 to 100 scale; playTrack reads it.
 */
public final class VolumeLevels extends SoundSettings {

	public static final byte[] levels = { 80, 100, 0, 30 };

}
