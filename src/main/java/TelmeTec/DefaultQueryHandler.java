package TelmeTec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The engine Config.createEngine makes. Metadata comes from the data source's "sys_" operations
 * and table rows from each table's path; both run through the connector classes registered in
 * Config.connectorScripts (a script file at the path is used when one exists); a table's path is
 * registered to TableConnector when a statement first uses it. Rows returned by
 * the metadata operations are read by these names: TableName, Description, ColumnName, DataType,
 * ColumnSize, NumericScale, IsKey, IsNullable, IsReadOnly, IsHidden, References, ProcedureName,
 * ParameterName, Direction, Default; every other value is kept as a column or table property.
 */
public class DefaultQueryHandler extends AbstractQueryHandler {

	/** The data source's metadata operations and procedures, and the connector classes that answer them. */
	static final String[][] OPERATIONS = {
			{"sys_tables", "TelmeTec.ODataTableList"},
			{"sys_tablecolumns", "TelmeTec.TableColumns"},
			{"GetOAuthAuthorizationURL", "TelmeTec.OAuthAuthorizer"}, {"GetOAuthAccessToken", "TelmeTec.OAuthProvider"},
			{"MoveMessage", "TelmeTec.MoveMessageAction"},
			{"HubspotRequest", "TelmeTec.DefaultQueryHandler$RestPages"}};

	/** The connector classes that answer a table's statements, by the request's HTTP method (the third: of a Graph table). */
	static final String[][] TABLE_CONNECTORS = {
			{"GET", "TelmeTec.EntitySearchHandler", "TelmeTec.GraphDataSource"},
			{"GETDELETED", "TelmeTec.EntitySearchHandler"},
			{"POST", "TelmeTec.EntitySearchBatch", "TelmeTec.ChatterInsert"},
			{"MERGE", "TelmeTec.EntitySearchBatch"},
			{"DELETE", "TelmeTec.ODataBatchDelete"}};

	/**
	 * Registered for every table's path: runs the connector of the request's HTTP method. A table
	 * with an identity column GraphDataSource reads (GroupId, UserId, ParentFolderId) is a Graph table.
	 */
	public static class TableConnector implements ConnectorProvider {
		@Override
		public void execute(ConnectorContext context) throws Exception {
			String method = context.getInput("@x-http-method");
			for (String[] c : TABLE_CONNECTORS) {
				if (c[0].equalsIgnoreCase(method)) {
					int graph = 1;
					// only a method with a Graph connector looks at the table's columns
					if (c.length > 2)
						for (ColumnDescriptor column : ((AbstractConnection) context.getAttribute("connection")).getColumns(null, null, ((GraphQuery) context.getAttribute("query")).getTable().getName()))
							if (column.getName().matches("(?i)GroupId|UserId|ParentFolderId"))
								graph = 2;
					((ConnectorProvider) InstanceFactory.create(c[graph])).execute(context);
					return;
				}
			}
			throw new ConnectorException("TableConnector", "No connector answers " + method + " requests.");
		}
	}

	/**
	 * The REST procedure: runs HubspotRequestHandler again while it leaves a next-page link ("url|rows
	 * so far"), which gives the next run its url and resultsSoFar.
	 */
	public static class RestPages implements ConnectorProvider {
		@Override
		public void execute(ConnectorContext context) throws Exception {
			for (String next = "", last = null; next != null && !next.equals(last); last = next, next = (String) context.getAttribute(ROWS_NEXT_KEY)) {
				if (!next.isEmpty()) {
					context.getInputs().set("url", next.substring(0, next.lastIndexOf('|')));
					context.getInputs().set("resultsSoFar", next.substring(next.lastIndexOf('|') + 1));
				}
				context.setAttribute(ROWS_NEXT_KEY, null);
				new HubspotRequestHandler().execute(context);
			}
		}
	}

	private int timeout = 0;

	public DefaultQueryHandler() {
		super(null);
	}

	@Override
	public void setConnection(AbstractConnection connection) {
		setListener(connection);
	}

	@Override
	public void setListener(PropertyHolder connection) {
		super.setListener(connection);
		for (String[] op : OPERATIONS) {
			Config.connectorScripts.putIfAbsent(buildObjectPath(op[0], false), op[1]);
		}
		// the connection test requests the service's list of entity sets
		Config.connectorScripts.putIfAbsent(buildObjectPath("sys_connect", false), ODataTableList.class.getName());
	}

	@Override
	public void open() throws Exception {
		connect();
	}

	@Override
	public void connect() throws Exception {
		runOperation("sys_connect", new Hashtable());
	}

	@Override
	public void reset() throws Exception {
		resetNextRows();
		runOperation("sys_disconnect", new Hashtable());
	}

	@Override
	public void close() throws Exception {
		reset();
	}

	/** The data source has no transactions: each statement applies at once. */
	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void setAutoCommit(boolean value) throws Exception {
		if (!value) {
			begin();
		}
	}

	@Override
	public void begin() throws Exception {
		throw new ConnectorException("Transaction", "Transactions are not supported by this data source.");
	}

	@Override
	public void commit() {
	}

	@Override
	public void rollback() {
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(int value) {
		timeout = value;
	}

	@Override
	public String[] listTables() {
		return new String[] {connection.getCatalog()};
	}

	@Override
	public SchemaInfo[] describeTable(String catalog) {
		return new SchemaInfo[] {new SchemaInfo(defaultCatalog(catalog), connection.getSchema())};
	}

	@Override
	public TableInfo[] queryRows(String catalog, String schema) throws Exception {
		return toTables(runOperation("sys_tables", new Hashtable()), catalog, schema, "TABLE");
	}

	@Override
	public TableInfo[] queryPage(String catalog, String schema) throws Exception {
		return toTables(runOperation("sys_views", new Hashtable()), catalog, schema, "VIEW");
	}

	@Override
	public ColumnInfo[] queryValues(String catalog, String schema, String table) throws Exception {
		Hashtable props = new Hashtable();
		if (table != null) {
			props.put("tablename", table);
		}
		// A listed "sys_" table is its operation: its columns are the names its rows hold. Other
		// "sys_" names describe themselves at their own path.
		List<AuthContext> rows = new ArrayList<AuthContext>();
		if (table != null && Arrays.stream(OPERATIONS).anyMatch(op -> op[0].equalsIgnoreCase(table))) {
			for (String name : new LinkedHashSet<String>(runOperation(table, new Hashtable()).stream().flatMap(r -> Arrays.stream(r.getNames())).toList())) {
				rows.add(new AuthContext());
				rows.get(rows.size() - 1).put("ColumnName", name);
			}
		} else {
			rows = table != null && table.toLowerCase().startsWith("sys_")
					? getInfoRows(buildObjectPath(table, true)) : runOperation("sys_tablecolumns", props);
		}
		ColumnInfo[] columns = new ColumnInfo[rows.size()];
		for (int i = 0; i < columns.length; i++) {
			AuthContext row = rows.get(i);
			String type = resolveIgnoredType(StringUtil.defaultIfNull(row.get("DataType"), row.get("SystemDataType")));
			String size = resolvePrecision(row.get("ColumnSize"), type);
			String tableName = StringUtil.isEmpty(row.get("TableName")) ? table : row.get("TableName");
			columns[i] = ColumnFactory.create(defaultCatalog(catalog), defaultSchema(schema), tableName, row.get("ColumnName"),
					size, i, type, false, flag(row, "IsNullable", true), row.get("Default"), row.get("Description"), null,
					scaleFromPrecision(size, row.get("NumericScale"), type), flag(row, "IsKey", false), row.get("References"),
					flag(row, "IsReadOnly", false));
			columns[i].hidden = flag(row, "IsHidden", false);
			for (String name : row.getNames()) {
				if (row.get(name) != null) {
					columns[i].properties().put(name, row.get(name));
				}
			}
		}
		return columns;
	}

	@Override
	public ProcedureInfo[] queryIndexes(String catalog, String schema) throws Exception {
		List<AuthContext> rows = runOperation("sys_procedures", new Hashtable());
		ProcedureInfo[] procedures = new ProcedureInfo[rows.size()];
		for (int i = 0; i < procedures.length; i++) {
			AuthContext row = rows.get(i);
			procedures[i] = new ProcedureInfo(defaultCatalog(catalog), defaultSchema(schema), row.get("ProcedureName"), "PROCEDURE", row.get("Description"), 0);
			for (String name : row.getNames()) {
				if (row.get(name) != null) {
					procedures[i].values.put(name.toLowerCase(), row.get(name));
				}
			}
		}
		return procedures;
	}

	@Override
	public ParamInfo[] queryKeys(String catalog, String schema, String procedure) throws Exception {
		Hashtable props = new Hashtable();
		props.put("procedurename", procedure);
		List<AuthContext> rows = runOperation("sys_procedureparameters", props);
		ParamInfo[] params = new ParamInfo[rows.size()];
		for (int i = 0; i < params.length; i++) {
			AuthContext row = rows.get(i);
			String type = resolveIgnoredType(row.get("DataType"));
			params[i] = new ParamInfo(defaultCatalog(catalog), defaultSchema(schema), procedure, row.get("ParameterName"),
					ColumnFactory.getSqlType(type), type, StringUtil.parseInt(resolvePrecision(row.get("ColumnSize"), type), 0),
					StringUtil.parseInt(row.get("NumericScale"), 0), 10, flag(row, "IsNullable", true) ? 1 : 0,
					row.get("Description"), row.get("Default"), i, StringUtil.parseInt(row.get("Direction"), 1), row.get("ParameterName"));
		}
		return params;
	}

	@Override
	public RecordSet execute(Statement stmt) throws Exception {
		return executeWithParams(stmt, null, 0);
	}

	/**
	 * A CALL runs the procedure's operation with its arguments as inputs; every other statement runs on its table's path.
	 */
	@Override
	public RecordSet executeWithParams(Statement stmt, List<Param> params, int behavior) throws Exception {
		GraphQuery query = stmt.getQuery();
		if (params != null && !params.isEmpty()) {
			DefaultPropertiesApplier.bindStatementParameters(query, params, null);
		}
		if (query.getSelect() != null && (StringUtil.isEmpty(query.getTableName())
				|| stmt.getOperation() == OP_GET && query.getSelect().getWhere() != null && QueryPlanner.isOperation(query.getSelect().getTable()))) {
			return new QueryPlanner(this, connection).execute(query.getSelect()); // a select without a table, or a WHERE on an operation (the planner's own statement has operation 1)
		}
		String table = StringUtil.isEmpty(query.getTableName()) ? "DUMMY" : query.getTableName();
		if (query.getCall() != null) {
			Hashtable inputs = new Hashtable();
			for (int i = 0; params != null && i < params.size(); i++)
				if (params.get(i).getValue() != null)
					inputs.put(params.get(i).getName().replaceFirst("^@", ""), params.get(i).getValue().toString());
			List<AuthContext> rows = executeOrBatch(stmt, params, behavior, buildObjectPath(table, false), inputs, OP_POST, CallType.CALL_OPERATION);
			return buildResultSet(query, stmt.getOperation(), behavior, rows);
		}
		boolean operation = table.toLowerCase().startsWith("sys_");
		String path = buildObjectPath(table, !operation);
		if (!operation && !StringUtil.fileExists(path)) {
			Config.connectorScripts.putIfAbsent(path, TableConnector.class.getName());
		}
		return executeTableData(stmt, params, behavior, path, operation && query.getSelect() != null ? QueryPlanner.inputs(query.getSelect()) : new Hashtable());
	}

	/**
	 * An operation with no registered connector and no script file gives no rows.
	 */
	private List<AuthContext> runOperation(String name, Hashtable props) throws Exception {
		String path = buildObjectPath(name, false);
		if (!Config.connectorScripts.containsKey(path) && !StringUtil.fileExists(path)) {
			return new ArrayList<AuthContext>();
		}
		boolean all = props.isEmpty();
		List<AuthContext> rows = executeOrBatch(null, null, 0, path, props, OP_GET, CallType.CALL_OPERATION);
		if (all && Arrays.stream(OPERATIONS).anyMatch(op -> op[0].equals(name))) {
			connection.indexMetadata(name, rows);
		}
		return rows;
	}

	private TableInfo[] toTables(List<AuthContext> rows, String catalog, String schema, String type) {
		TableInfo[] tables = new TableInfo[rows.size()];
		for (int i = 0; i < tables.length; i++) {
			AuthContext row = rows.get(i);
			String name = row.get("TableName");
			tables[i] = new TableInfo(defaultCatalog(catalog), defaultSchema(schema), name, type, row.get("Description"),
					row.get("TableRealName"), name != null && name.toLowerCase().startsWith("sys_"), i);
			for (String key : row.getNames()) {
				tables[i].setAttribute(key, row.get(key));
			}
		}
		return tables;
	}

	private static boolean flag(AuthContext row, String name, boolean defValue) {
		return StringUtil.parseBoolean(row.get(name), defValue);
	}
}
