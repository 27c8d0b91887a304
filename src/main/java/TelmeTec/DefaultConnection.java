package TelmeTec;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The connection the server opens per database: its properties come from the connection string
 * ("key=value;key2=\"quoted; value\"").
 */
public class DefaultConnection extends ConnectionContext {

	public DefaultConnection(String connectionString) throws DriverException {
		super(null);
		if (connectionString != null) {
			Hashtable props;
			try {
				props = DefaultPropertiesApplier.parseConnectionString(connectionString);
			} catch (Exception e) {
				throw new DriverException("ConnectionException", DatabaseException.messageOf(e));
			}
			Enumeration keys = props.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				setProperty(key, (String) props.get(key));
			}
		}
	}

	/** Resolves a statement kind and SQL text to a handle on this connection's engine. */
	@Override
	public RowResolver createRowResolver() {
		StatementFactory factory = new StatementFactory();
		return (source, kind, sql) -> factory.create(source, kind, sql);
	}
}
