package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/**
 * One SQL text ready to run on a connection's engine. The handle puts itself at the head of the
 * engine's caller chain, so the engine can hand it to the data source as "statement". Mode is the
 * command behavior (2 = schema only); a positive limit caps the rows returned.
 */
public class StatementHandle implements ConnectionBase {

	private AbstractConnection connection;
	private int kind = 1;
	private String sql;
	private final List<Param> params = new ArrayList<Param>();
	private GraphQuery query;
	private int mode = 0;
	private int limit = -1;
	private ConnectionBase caller;

	public StatementHandle(AbstractConnection connection, int kind, String sql) {
		this.connection = connection;
		this.kind = kind;
		this.sql = sql;
	}

	/** For subclasses that get their connection and text later, through init. */
	protected StatementHandle() {
	}

	protected void init(AbstractConnection connection, String sql) {
		this.connection = connection;
		this.sql = sql;
		this.query = null;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public List<Param> getParams() {
		return params;
	}

	public int getKind() {
		return kind;
	}

	public GraphQuery getQuery() throws Exception {
		if (query == null) {
			query = GraphQuery.parse(sql);
		}
		return query;
	}

	/** The table the statement reads or changes. */
	public TableSource getSource() throws Exception {
		GraphQuery q = getQuery();
		return q.getFrom() != null ? q.getFrom().getTable() : new TableSource(q.getTableName());
	}

	public RecordSet execute(List<Param> values) throws Exception {
		GraphQuery q = getQuery();
		if (q.getStatement() instanceof CacheStatement) {
			CacheManager cache = connection.getMetadataCache();
			if (ReplicationTask.replicates((CacheStatement) q.getStatement())) return new ReplicationTask(connection, this, q).replicate();
			return cache.executeUpdate(cache.cacheDb, (CacheStatement) q.getStatement(), values);
		}
		int operation = q.getCommandType() == CommandType.GETDELETED ? AbstractQueryHandler.OP_GETDELETED : AbstractQueryHandler.OP_GET;
		ServiceConnection engine = connection.getEngine();
		engine.setCaller(this);
		RecordSet result = engine.executeWithParams(new Statement(q, operation), values, mode);
		if (limit > 0 && result instanceof Cursor) {
			Cursor cursor = (Cursor) result;
			if (cursor.size() >= limit) {
				cursor.setRows(new ArrayList<AuthContext>(cursor.getRows().subList(0, limit)));
				cursor.setState(null);
			}
		}
		if (result instanceof Cursor) {
			connection.setCursor((Cursor) result);
		}
		return result;
	}

	@Override
	public void setCaller(ConnectionBase caller) {
		this.caller = caller;
	}

	@Override
	public ConnectionBase getCaller() {
		return caller;
	}
}
