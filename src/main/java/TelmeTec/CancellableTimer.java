package TelmeTec;

import java.util.Timer;

/**
 * Daemon timer for the purge of idle sessions.
 */
public class CancellableTimer extends Timer {
	public CancellableTimer() {
		super(true);
	}

	public void cancelTimer() {
		cancel();
		purge();
	}
}
