/*
 * Application entry point: startApp creates the GameCanvas once, the flag keeps a resume from
 * creating another, and pause and destroy do nothing.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MagicalHammer extends MIDlet {

	private boolean started = false;

	protected void startApp() throws MIDletStateChangeException {

		if (!started) {
			started = true;
			new GameCanvas(this);
		}

	}

	protected void pauseApp() {

	}

	protected void destroyApp(boolean unconditional) {

	}

}
