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

	/** One row describing the table: TableName, Description and the other values it was listed with; empty when none matches. */
	public Row describeTable(String catalog, String schema, String table) throws Exception {
		Row row = new Row();
		TableList tables = getTables(catalog, schema, table);
		if (tables.size() == 1) {
			TableInfo info = tables.get(0);
			row.set("TableName", info.getName());
			row.set("Description", info.getRemarks());
			for (String key : info.getAttributeNames()) {
				row.set(key, info.getAttribute(key));
			}
		}
		return row;
	}

	/** The engine, which knows the data source's tables and procedures. */
	public ServiceConnection getMetadata() {
		return getEngine();
	}

	public SchemaCache getSession() {
		return getSchemaCache();
	}
}
