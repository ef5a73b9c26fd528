/**
 * Polls every 150 ms while its task is active. Once the elapsed time exceeds the task's timeout,
 * it clears active, sets userId to timeo, queues the task's prefix and exits.
 */
public final class TimeoutWatchdog extends Thread {
	private final HttpRequestTask owner;

	public TimeoutWatchdog(HttpRequestTask owner) {
		this.owner = owner;
	}

	public final void run() {
		while (true) {
			try {
				Thread.sleep(150L);
			} catch (Exception e) {
			}

			if (!this.owner.active) {
				return;
			}

			if (System.currentTimeMillis() - this.owner.startTime > this.owner.timeout) {
				this.owner.active = false;
				GameContext.putSetting("userId", "timeo");
				GameContext.outgoingMessages.addElement(HttpRequestTask.getPrefix(this.owner));
				return;
			}
		}
	}
}
