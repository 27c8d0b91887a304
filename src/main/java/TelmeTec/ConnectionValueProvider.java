package TelmeTec;

/**
 * The connection's properties as values.
 */
public class ConnectionValueProvider implements ValueProvider {

	private final AbstractConnection connection;

	public ConnectionValueProvider(AbstractConnection connection) {
		this.connection = connection;
	}

	@Override
	public Object getValue(String name) {
		return connection == null ? null : connection.getProperty(name);
	}
}
