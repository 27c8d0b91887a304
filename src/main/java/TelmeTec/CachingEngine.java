package TelmeTec;

import java.util.Hashtable;
import java.util.List;

/**
 * Wraps an engine and keeps its metadata answers (catalogs, schemas, tables, views, columns,
 * procedures, parameters) for the life of the process, per connection string. Everything else
 * goes to the wrapped engine.
 */
public class CachingEngine implements ServiceConnection {

	private static final Hashtable<String, Object> CACHE = new Hashtable<String, Object>();

	private final ServiceConnection engine;
	private final String prefix;

	public CachingEngine(AbstractConnection connection, ServiceConnection engine) {
		this.engine = engine;
		this.prefix = connection == null ? "" : connection.getConnectionString(true);
	}

	public CachingEngine(ServiceConnection engine) {
		this(null, engine);
	}

	private interface Query<T> {
		T run() throws Exception;
	}

	@SuppressWarnings("unchecked")
	private <T> T cached(String key, Query<T> query) throws Exception {
		String k = prefix + "|" + key;
		Object value = CACHE.get(k);
		if (value == null) {
			value = query.run();
			if (value != null) {
				CACHE.put(k, value);
			}
		}
		return (T) value;
	}

	@Override
	public String[] listTables() throws Exception {
		return cached("catalogs", () -> engine.listTables());
	}

	@Override
	public SchemaInfo[] describeTable(String catalog) throws Exception {
		return cached("schemas|" + catalog, () -> engine.describeTable(catalog));
	}

	@Override
	public TableInfo[] queryRows(String catalog, String schema) throws Exception {
		return cached("tables|" + catalog + "|" + schema, () -> engine.queryRows(catalog, schema));
	}

	@Override
	public TableInfo[] queryPage(String catalog, String schema) throws Exception {
		return cached("views|" + catalog + "|" + schema, () -> engine.queryPage(catalog, schema));
	}

	@Override
	public ColumnInfo[] queryValues(String catalog, String schema, String table) throws Exception {
		return cached("columns|" + catalog + "|" + schema + "|" + table, () -> engine.queryValues(catalog, schema, table));
	}

	@Override
	public ProcedureInfo[] queryIndexes(String catalog, String schema) throws Exception {
		return cached("procedures|" + catalog + "|" + schema, () -> engine.queryIndexes(catalog, schema));
	}

	@Override
	public ParamInfo[] queryKeys(String catalog, String schema, String procedure) throws Exception {
		return cached("params|" + catalog + "|" + schema + "|" + procedure, () -> engine.queryKeys(catalog, schema, procedure));
	}

	@Override
	public void open() throws Exception {
		engine.open();
	}

	@Override
	public void connect() throws Exception {
		engine.connect();
	}

	@Override
	public void reset() throws Exception {
		engine.reset();
	}

	@Override
	public void close() throws Exception {
		engine.close();
	}

	@Override
	public ServiceConnection duplicate() {
		return engine;
	}

	@Override
	public void setListener(PropertyHolder connection) {
		engine.setListener(connection);
	}

	@Override
	public SchemaCache getSession() {
		return engine.getSession();
	}

	@Override
	public boolean isConnected() throws Exception {
		return engine.isConnected();
	}

	@Override
	public void setAutoCommit(boolean value) throws Exception {
		engine.setAutoCommit(value);
	}

	@Override
	public void begin() throws Exception {
		engine.begin();
	}

	@Override
	public void commit() throws Exception {
		engine.commit();
	}

	@Override
	public void rollback() throws Exception {
		engine.rollback();
	}

	@Override
	public int getTimeout() throws Exception {
		return engine.getTimeout();
	}

	@Override
	public void setTimeout(int value) throws Exception {
		engine.setTimeout(value);
	}

	@Override
	public RecordSet execute(Statement stmt) throws Exception {
		return engine.execute(stmt);
	}

	@Override
	public RecordSet executeWithParams(Statement stmt, List<Param> params, int behavior) throws Exception {
		return engine.executeWithParams(stmt, params, behavior);
	}

	@Override
	public void setCaller(ConnectionBase caller) {
		engine.setCaller(caller);
	}

	@Override
	public ConnectionBase getCaller() {
		return engine.getCaller();
	}
}
