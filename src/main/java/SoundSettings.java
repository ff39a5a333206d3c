public class SoundSettings {

	public static boolean enabled = false;
	
	static {
		// Each entry is a percent of 100; 100 * 30 / 100 is 30.
		byte[] levelsDefault = {
			100 * 80 / 100,
			100 * 100/ 100,
			100 * 00 / 100,
			100 * 30 / 100
		};
	}
	
	
}
