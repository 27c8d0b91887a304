package TelmeTec;

/**
 * The state of one MySQL session that statements read and change: the current database, the
 * logged-in user, the override database of INFORMATION_SCHEMA queries, and the variables.
 */
public class PropertyBag {
	private ClientSession session;
	private String database;
	private String overrideDatabase;
	private String schema;
	private TableTimestamps timestamps = new TableTimestamps();

	public PropertyBag(ClientSession session) {
		this.session = session;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getUser() {
		UserVariable user = session.getCurrentUser();
		return (user == null) ? null : user.getName();
	}

	public String getHost() {
		return session.getRemoteHost();
	}

	public String[] getDatabaseList() {
		return session.getColumnNames();
	}

	public String getOverrideDatabase() {
		return overrideDatabase;
	}

	public void setOverrideDatabase(String overrideDatabase) {
		this.overrideDatabase = overrideDatabase;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public TableTimestamps getTimestamps() {
		return timestamps;
	}

	public ServerOptions getSessionOptions() {
		return session.getSender();
	}

	public ServerOptions getGlobalOptions() {
		return session.getStatus();
	}
}
