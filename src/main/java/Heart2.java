import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart2 extends MIDlet {
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public void pauseApp() {
	}

	public void startApp() throws MIDletStateChangeException {
		GameContext.loadRecords();

		// Build the launcher URL from the saved "usr" and "pwd" prefs.
		String u = GameContext.getSetting("usr");
		String p = GameContext.getSetting("pwd");

		String url = "http://dl.portal.example/ad/hzwad.jsp";
		if (u != null && p != null && u.charAt(0) != '\u001f') { // 0x1f marks an unset account
			url = url + "?u=" + u + "&p=" + p;
		}
		try {
			this.platformRequest(url);
			this.notifyDestroyed();
		} catch (ConnectionNotFoundException e) {
			// Show a short "访问失败" alert.
			Alert toast = new Alert("");
			toast.setTimeout(3000);
			toast.setString("访问失败");
			Display.getDisplay(this)
					.setCurrent(toast);
		}
	}
}
