package TelmeTec;

import java.util.Hashtable;

/**
 * The data connections of one session, one per database, opened on first use from the
 * database's connection string and closed when the session ends.
 */
public class StatementCache {
	private ClientSession session;
	private Hashtable<String, AbstractConnection> connections = new Hashtable<String, AbstractConnection>();

	public StatementCache(ClientSession session) {
		this.session = session;
	}

	/**
	 * The open connection of a database the session's user may use.
	 */
	public AbstractConnection lookup(String database, String user) throws ScriptFailureException {
		Database2 db = (database == null) ? null : session.findColumn(database);

		if (db == null) {
			throw new ScriptFailureException("UnknownDatabase", Messages3.format("Unknown database '{0}'.", new Object[] { database }));
		}

		String key = db.getName().toUpperCase();

		synchronized (connections) {
			AbstractConnection connection = connections.get(key);

			if (connection == null) {
				connection = new DefaultConnection(db.getConnectionString());

				try {
					connection.open();
				} catch (Exception e) {
					try {
						connection.close();
					} catch (Exception ignored) {
					}
					throw new ScriptFailureException("ConnectionException", CodecException.describe(e));
				}

				connections.put(key, connection);
			}

			return connection;
		}
	}

	public void clear() {
		synchronized (connections) {
			for (AbstractConnection connection : connections.values()) {
				try {
					connection.close();
				} catch (Exception e) {
				}
			}

			connections.clear();
		}
	}
}
