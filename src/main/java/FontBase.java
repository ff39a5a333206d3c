/*
 * Fetches the plain small and medium monospace fonts when the class initializes.
 */
import javax.microedition.lcdui.Font;

public class FontBase {

	static {
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}
}
