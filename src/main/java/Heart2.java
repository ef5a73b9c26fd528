/*
 * Launcher that loads saved records, opens a web page through platformRequest with the saved
 * account appended as encoded query parameters when one exists, and then exits. If the connection
 * is refused, it shows a three-second "访问失败" alert instead.
 */
import java.io.UnsupportedEncodingException;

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
		String usr = GameContext.getSetting("usr");
		String pwd = GameContext.getSetting("pwd");

		String url = "http://dl.portal.example/ad/hzwad.jsp";
		if (usr != null && pwd != null && usr.charAt(0) != '\u001f') { // 0x1f marks an unset account
			url = url + "?u=" + encode(usr) + "&p=" + encode(pwd);
		}
		try {
			this.platformRequest(url);
			// The MIDlet ends only after platformRequest returns without throwing.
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

	/** The UTF-8 bytes of s, percent-encoded except letters, digits and "-_.~". */
	private static String encode(String s) {
		StringBuffer buffer = new StringBuffer();
		try {
			byte[] bytes = s.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				// Masking keeps bytes above 0x7f positive, so both hex digits index into 0..15.
				int b = bytes[i] & 0xff;
				if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0) {
					buffer.append((char) b);
				} else {
					// Example: a space (0x20) becomes "%20", and byte 0xE4 gives b >> 4 = 14 and b
					// & 15 = 4, which is "%E4".
					buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
				}
			}
		} catch (UnsupportedEncodingException e) {
		}
		return buffer.toString();
	}
}
