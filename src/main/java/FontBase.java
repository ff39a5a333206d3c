import javax.microedition.lcdui.Font;

public class FontBase {

	static {
		// Runs when ScreenScale is first used; superclass statics initialize first.
		Font.getFont(32, 0, 8);
		Font.getFont(32, 0, 0);
	}
}
