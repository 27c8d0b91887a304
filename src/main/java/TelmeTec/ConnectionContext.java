package TelmeTec;

/**
 * The connection as the data-source providers and the server see it: AbstractConnection with the
 * short accessor names they use.
 */
public abstract class ConnectionContext extends AbstractConnection {

	public ConnectionContext(String source) {
		super(source);
	}

	public String get(String key) {
		return getProperty(key);
	}

	public String getString(String key) {
		return getProperty(key);
	}

	public void set(String key, String value) {
		setProperty(key, value);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return getBooleanProperty(key, defValue);
	}

	public TableList getViews(String catalog, String schema, String nameLike) throws DriverException {
		return listViews(catalog, schema, nameLike);
	}

	public SchemaCache getSession() {
		return getSchemaCache();
	}
}
