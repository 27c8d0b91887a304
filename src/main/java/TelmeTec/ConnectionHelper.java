package TelmeTec;

/**
 * Helper that data-source providers get from a connection (AbstractConnection.getHelper).
 */
public class ConnectionHelper {

	protected final AbstractConnection connection;

	public ConnectionHelper(AbstractConnection connection) {
		this.connection = connection;
	}
}
