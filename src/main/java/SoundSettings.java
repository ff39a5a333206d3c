/**
 * Holds one shared on-off flag, initially false; VolumeLevels extends this class.
 */
public class SoundSettings {

	public static boolean enabled = false;
	
	
}
