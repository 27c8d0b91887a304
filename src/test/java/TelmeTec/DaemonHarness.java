package TelmeTec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

/** How the tests start the daemon: behind the licence check, on a port nothing listens on. */
final class DaemonHarness {

	private DaemonHarness() {
	}

	static int freePort() throws IOException {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** The daemon made from these command-line switches, serving. */
	static RemotingDaemon serve(String... args) throws Exception {
		RemotingDaemon daemon = new RemotingDaemon(RemotingDaemon.parseArguments(args));
		daemon.connect();
		assertTrue(daemon.serve());
		return daemon;
	}
}
