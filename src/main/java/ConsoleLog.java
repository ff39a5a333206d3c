/*
 * Echoes each message to standard output and keeps it as wrapped lines in a 40-slot ring. Each
 * line's pixel width in the bold small monospace font is stored beside it.
 */
import javax.microedition.lcdui.Font;

public final class ConsoleLog {

	private static String[] messages = new String[40];
	private static int[] messageWidths = new int[40];
	private static int head = 39;
	private static int maxChars = 21;
	public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	static {
		font.getHeight();
	}

	public static void log(String text) {
		System.out.println(text);
		// split long messages into lines, continuation lines start with ">"
		while (text.length() > maxChars) {
			addLine(text.substring(0, maxChars));
			// Each continuation keeps 20 new characters after the marker, so a 30-character
			// message yields 21 characters, then ">" plus the last 9.
			text = new StringBuffer().append(">").append(text.substring(maxChars)).toString();
		}

		addLine(text);
	}

	private static void addLine(String line) {
		// Head moves downward and wraps from 0 back to 39, so the newest line sits at head with
		// older ones above it; the 41st line overwrites the oldest.
		--head;
		if (head == -1)
			head = 39;

		messages[head] = line;
		messageWidths[head] = font.charsWidth(line.toCharArray(), 0, line.length());
	}

}
