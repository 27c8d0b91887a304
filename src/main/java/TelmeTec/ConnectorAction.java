package TelmeTec;

/**
 * A named action that ends its operation's output when a JsonConnector has handed on every item.
 */
public interface ConnectorAction {
	String getName();

	void finish(ConnectorContext context) throws ConnectorException;
}
