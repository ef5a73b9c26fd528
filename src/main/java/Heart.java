/*
 * MIDlet entry point that builds one GameContext on the first startApp and then always shows
 * GameContext.currentDisplayable; destroyApp clears GameContext.active and GameContext.midlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart extends MIDlet {
	public GameContext game;
	public Display display = null;

	public Heart() {
		display = Display.getDisplay(this);
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		GameContext.active = false;
		GameContext.midlet = null;
	}

	public void pauseApp() {
	}

	public void startApp() throws MIDletStateChangeException {
		if (this.game == null) {
			this.game = new GameContext(this, this.display);
		}
		this.display.setCurrent(GameContext.currentDisplayable);
	}
}
