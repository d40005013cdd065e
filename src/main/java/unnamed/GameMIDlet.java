/*
 * Each startApp call shows a new GameScreen, given this MIDlet and its Display; pausing and
 * destroying do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	protected void startApp() {
		Display display = Display.getDisplay(this);
		display.setCurrent(new GameScreen(this, display));
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
