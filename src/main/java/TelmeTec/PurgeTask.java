package TelmeTec;

import java.util.TimerTask;

/**
 * Timer task that drops the server's idle sessions.
 */
public class PurgeTask extends TimerTask {
	private AbstractServer server;

	public PurgeTask(AbstractServer server) {
		this.server = server;
	}

	@Override
	public void run() {
		server.purgeExpired();
	}
}
