package TelmeTec;

import java.util.Hashtable;

/**
 * The open connections of this process by session id. MaxConnections caps how many may be open at
 * once; 0 or less means no cap.
 */
public class ConnectionPool {

	private static final ConnectionPool INSTANCE = new ConnectionPool();

	private static int maxConnections = 0;

	private final Hashtable<String, AbstractConnection> sessions = new Hashtable<String, AbstractConnection>();

	public static ConnectionPool instance() {
		return INSTANCE;
	}

	public static void setMaxConnections(int max) {
		maxConnections = max;
	}

	public synchronized void register(String sessionId, AbstractConnection connection) throws DriverException {
		if (maxConnections > 0 && !sessions.containsKey(sessionId) && sessions.size() >= maxConnections) {
			throw new DriverException("ConnectionException", "The maximum number of connections (" + maxConnections + ") has been reached.");
		}
		sessions.put(sessionId, connection);
	}

	public synchronized void release(String sessionId) {
		sessions.remove(sessionId);
	}
}
