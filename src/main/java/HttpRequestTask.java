/*
 * Runs one HTTP GET or POST on its own thread, optionally through a WAP proxy, and hands the UTF-8
 * reply to the game according to the mode byte. send stores the request, stamps startTime and
 * starts both this task and a TimeoutWatchdog. The two threads share the active, startTime and
 * timeout fields. Whichever side finishes first clears active, and run skips its result handling
 * once active is already false.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequestTask implements Runnable {
	private boolean useProxy;
	private String prefix;
	private String url;
	private byte[] postData;
	/**
	 * Filled by run; stays null when every attempt fails.
	 */
	public String response = null;
	public byte mode;
	/**
	 * Attempts made by run; the loop condition allows at most two.
	 */
	public int retryCount;
	public boolean active;
	public long startTime;
	public int timeout;

	public final void send(boolean useProxy, String url, byte[] postData, String prefix, byte mode) {
		this.useProxy = useProxy;
		this.url = url;
		this.postData = postData;
		this.prefix = prefix;
		this.mode = mode;
		this.active = true;
		this.timeout = 180000;
		// Timeout is in milliseconds and defaults to 180000 (three minutes); a zhuoTimeOut setting
		// that fails to parse leaves the default in place.
		if (GameContext.getSetting("zhuoTimeOut") != null) {
			try {
				this.timeout = Integer.parseInt(GameContext.getSetting("zhuoTimeOut"));
			} catch (Exception e) {
			}
		}

		// startTime is set before either thread starts, since the watchdog measures elapsed time
		// from it.
		this.startTime = System.currentTimeMillis();
		new Thread(this).start();
		new TimeoutWatchdog(this).start();
	}

	public final void run() {
		this.retryCount = 0;
		// One retry when the first attempt fails or returns a WML page
		do {
			HttpConnection connection = null;
			InputStream input = null;
			OutputStream output = null;
			this.response = null;

			try {
				int pathStart = this.url.indexOf('/', 8);
				// The proxy address comes from the wapproxy setting, or a fixed default when that
				// setting is absent.
				String urlWithHost = new StringBuffer().append("http://").append(GameContext.getSetting("wapproxy") != null ? GameContext.getSetting("wapproxy") : "10.0.0.172:80").append(this.url.substring(pathStart)).toString();
				String hostName = this.url.substring(7, pathStart);
				if (this.useProxy) {
					// Go through the WAP gateway and name the real host in a header
					connection = (HttpConnection) Connector.open(urlWithHost, 3);
					connection.setRequestProperty("X-Online-Host", hostName);
				} else {
					connection = (HttpConnection) Connector.open(this.url, 3);
				}

				if (this.postData == null) {
					connection.setRequestMethod("GET");
				} else {
					connection.setRequestMethod("POST");
					output = connection.openOutputStream();
					output.write(this.postData);
					output.flush();
					output.close();
					output = null;
				}

				connection.setRequestProperty("User-Agent", "Openwave");
				input = connection.openInputStream();
				ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				byte[] responseBytes = null;
				if (input != null) {
					int bytesRead;
					while ((bytesRead = input.read(buffer)) != -1) {
						bufferStream.write(buffer, 0, bytesRead);
					}

					responseBytes = bufferStream.toByteArray();
				}

				this.response = new String(responseBytes, 0, responseBytes.length, "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Counted on success and failure alike: a null reply after the first attempt gives
				// retryCount 1 and repeats, while after the second attempt retryCount 2 ends the
				// loop whatever the reply.
				this.retryCount++;

				try {
					if (connection != null) {
						connection.close();
					}

					if (input != null) {
						input.close();
					}

					if (output != null) {
						output.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} while ((this.response == null || this.retryCount == 1 && this.response.indexOf("<wml>") >= 0) && this.retryCount <= 1);

		// A watchdog timeout clears active and has already queued the prefix, so a late reply is
		// dropped here.
		if (!this.active) {
			return;
		} else {
			if (this.response != null) {
				// Mode 0 parses login fields, mode 2 parses an upsession reply, and mode 1 or any
				// other value queues the prefix followed by the raw reply.
				switch (this.mode) {
					case 0:
						this.parseLoginResponse(this.response);
						break;
					case 1:
						GameContext.outgoingMessages.addElement(new StringBuffer().append(this.prefix).append(this.response).toString());
						break;
					case 2:
						parseUpSession(this.response);
						break;
					default:
						GameContext.outgoingMessages.addElement(new StringBuffer().append(this.prefix).append(this.response).toString());
				}
			} else if (this.prefix != null) {
				// With no reply at all, the login state is reset and only the prefix is queued.
				GameContext.putSetting("userId", "other");
				GameContext.putSetting("key", "");
				GameContext.outgoingMessages.addElement(this.prefix);
			}

			// Clearing active also makes the watchdog return on its next check.
			this.active = false;
			return;
		}
	}

	/**
	 * Each field value runs from its key to the next carriage return, so for
	 * "hRet=0\rstatus=1\ruserId=7\rkey=k\r" userId becomes "7" and key becomes "k". Every branch
	 * ends by queuing the prefix.
	 */
	private void parseLoginResponse(String response) {
		String[] keys = new String[]{"hRet=", "status=", "userId=", "key="};
		String[] values = new String[4];
		boolean valid = true;

		for (int i = 0; i < values.length; ++i) {
			int start = response.indexOf(keys[i]);
			int end = response.indexOf("\r", start);
			// When start is -1, indexOf still searches from index 0, so start has to be tested
			// here as well.
			if (start < 0 || end <= start) {
				valid = false;
				break;
			}

			values[i] = response.substring(start + keys[i].length(), end);
		}

		if (valid) {
			if ("null".equals(values[2])) {
				values[2] = "smart";
			}

			GameContext.putSetting("userId", values[2]);
			GameContext.putSetting("key", values[3]);
		} else if (response.length() < 20 && response.length() > 4) {
			GameContext.putSetting("userId", "sjboy");
		} else {
			GameContext.putSetting("userId", "");
			GameContext.putSetting("key", "");
		}

		GameContext.outgoingMessages.addElement(this.prefix);
	}

	/**
	 * Only an hRet of "0" reports success; any other hRet appends status to the command, and a
	 * reply missing either field sends a bare failure.
	 */
	private static void parseUpSession(String response) {
		String[] keys = new String[]{"hRet=", "status="};
		String[] values = new String[2];
		boolean valid = true;

		for (int i = 0; i < values.length; ++i) {
			int start = response.indexOf(keys[i]);
			int end = response.indexOf("\r", start);
			if (start < 0 || end <= start) {
				valid = false;
				break;
			}

			values[i] = response.substring(start + keys[i].length(), end);
		}

		if (valid) {
			if ("0".equals(values[0])) {
				GameContext.sendCommand("upsession 0");
			} else {
				GameContext.sendCommand(new StringBuffer().append("upsession 1 ").append(values[1]).toString());
			}
		} else {
			GameContext.sendCommand("upsession 1");
		}

	}

	/**
	 * Static accessor that lets TimeoutWatchdog read the private prefix.
	 */
	public static String getPrefix(HttpRequestTask task) {
		return task.prefix;
	}
}
