/*
 * Runs table queries through a script engine and turns the rows it collects into record sets. A
 * handler may wrap a parent handler: the constructor registers itself as the parent's caller,
 * listener changes pass down the chain, and execute delegates to the parent. executeTableData maps
 * the statement to an operation code and runs either a mapped provider or a script path through
 * executeCore. It then records a next-page link from the last row and hands the rows to
 * buildResultSet, which takes column metadata from the query, the rows or a dynamic schema mode.
 * Connection settings for precision and ignored types are read once and cached per handler.
 */
package TelmeTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Subclasses implement the abstract transaction, timeout and metadata methods. The shared
 * execution and result-building path here reads the connection field, so setListener must have run
 * before those helpers are used.
 */
public abstract class AbstractQueryHandler implements
        QueryEvaluation,
        ServiceConnection,
        ConnectionBase {

    /**
     * Next handler down the chain, possibly null; with no parent, execute returns null and
     * setListener stops here.
     */
    protected ServiceConnection parent;
    /**
     * Handler that wraps this one, set by that handler's constructor; configureStatement walks
     * these links upward.
     */
    protected ConnectionBase caller;
    /**
     * Set by setListener; getSession, buildObjectPath, executeCore and the resolvers all
     * dereference it.
     */
    protected AbstractConnection connection;

    /**
     * Paging state from the latest buildNextRows call; buildResultSet attaches it to the cursor
     * and clears it for schema-only reads.
     */
    private FetchState nextRowsResult = null;
    /**
     * -1 means the maxprecision property has not been read yet; once read, 0 means no cap.
     */
    private int maxPrecision = -1;
    /**
     * Recomputed by each executeCore call that reaches its end, for table-data calls that return
     * more rows than the connection's maxRows.
     */
    private boolean rowLimitExceeded;

    /**
     * Lower-cased type names from the ignoretypes property, loaded on first use; null means not
     * loaded yet.
     */
    private ArrayList<String> ignoreTypes = null;
    private SchemaProvider schemaProvider;

    /**
     * Row key carrying a next-page link; buildNextRows also copies it into the request properties.
     */
    public static final String ROWS_NEXT_KEY = "rows@next";
    public static final int OP_GET = 0;
    public static final int OP_POST = 1;
    public static final int OP_MERGE = 2;
    public static final int OP_DELETE = 3;
    public static final int OP_GETDELETED = 4;
    public static final int NO_LIMIT = -1;

    public static final int FLAG_16 = 16;
    public static final int FLAG_256 = 256;
    public static final int FLAG_4096 = 4096;
    public static final int FLAG_65536 = 65536;
    public static final int FLAG_1048576 = 1048576;
    public static final int FLAG_16777216 = 16777216;

    /**
     * Created lazily by executeCore and reused after a reset, so all calls on one handler share
     * one script context.
     */
    private StatementRunner statementRunner;

    /**
     * Links the parent back to this handler, so the parent can reach its wrapper through
     * getCaller.
     */
    protected AbstractQueryHandler(ServiceConnection parent) {
        this.parent = parent;
        if (this.parent != null)
            this.parent.setCaller(this);
    }

    @Override
    public void setCaller(ConnectionBase caller) {
        this.caller = caller;
    }

    @Override
    public ConnectionBase getCaller() {
        return caller;
    }

    /**
     * The cast requires an AbstractConnection and throws ClassCastException for any other holder;
     * the same holder is then passed down to the parent.
     */
    @Override
    public void setListener(PropertyHolder connection) {
        this.connection = (AbstractConnection) connection;
        if (parent != null)
            parent.setListener(connection);
    }

    @Override
    public SchemaCache getSession() {
        return connection.getSchemaCache();
    }

    /**
     * Returns the wrapped parent rather than a new handler, or null when there is none.
     */
    @Override
    public ServiceConnection duplicate() {
        return parent;
    }

    @Override
    public abstract boolean isConnected() throws Exception;
    @Override
    public abstract void setAutoCommit(boolean value) throws Exception;
    @Override
    public abstract void begin() throws Exception;
    @Override
    public abstract void commit() throws Exception;
    @Override
    public abstract void rollback() throws Exception;
    @Override
    public abstract int getTimeout() throws Exception;
    @Override
    public abstract void setTimeout(int value) throws Exception;
    @Override
    public abstract String[] listTables() throws Exception;
    @Override
    public abstract SchemaInfo[] describeTable(String schemaName) throws Exception;
    @Override
    public abstract TableInfo[] queryRows(String schemaName, String tableName) throws Exception;
    @Override
    public abstract TableInfo[] queryPage(String schemaName, String tableName) throws Exception;
    @Override
    public abstract ColumnInfo[] queryValues(String schemaName, String tableName, String columnName) throws Exception;
    @Override
    public abstract ProcedureInfo[] queryIndexes(String schemaName, String tableName) throws Exception;
    @Override
    public abstract ParamInfo[] queryKeys(String schemaName, String tableName, String procedureName) throws Exception;

    /**
     * Delegates to the parent; with no parent it returns null instead of running anything.
     */
    @Override
    public RecordSet execute(Statement stmt) throws Exception {
        return parent != null ? parent.execute(stmt) : null;
    }

    @Override
    public abstract RecordSet executeWithParams(Statement stmt, List<Param> prms, int behavior) throws Exception;
    @Override
    public abstract void open() throws Exception;
    @Override
    public abstract void close() throws Exception;
    @Override
    public abstract void reset() throws Exception;

    public boolean isRowLimitExceeded() {
        return rowLimitExceeded;
    }

    public List<AuthContext> getTableRows(String tableName, boolean includeSchema) throws Exception {
        Hashtable props = new Hashtable();
        props.put("@info", "1");
        String path = buildObjectPath(tableName, includeSchema);
        return executeRaw(path, props, 1, CallType.CALL_INFO);
    }

    /**
     * Same info request as getTableRows, but the caller supplies the path and it is used as given.
     */
    public List<AuthContext> getInfoRows(String path) throws Exception {
        Hashtable props = new Hashtable();
        props.put("@info", "1");
        return executeRaw(path, props, 1, CallType.CALL_INFO);
    }

    @Override
    public StatementPlan getStatementPlan(Statement stmt) {
        return connection.getQueryEvaluation().getStatementPlan(stmt);
    }

    @Override
    public PropertyHolder getMetaData() {
        return connection.getQueryEvaluation().getMetaData();
    }

    /**
     * A name containing a dot is taken to carry its own extension and is only joined to the
     * database path. Otherwise .rsd is appended when includeSchema is true, and .rsb when it is
     * false.
     */
    protected String buildObjectPath(String tableName, boolean includeSchema) {
        if (tableName.indexOf('.') >= 0)
            return joinPath(connection.getDatabasePath(), tableName);

        return joinPath(connection.getDatabasePath(), tableName)
                + (includeSchema ? ".rsd" : ".rsb");
    }

    /**
     * Drops the paging state, so the next buildResultSet attaches no continuation to its cursor.
     */
    protected void resetNextRows() {
        nextRowsResult = null;
    }

    /**
     * For OP_GETDELETED the text comes from the UPDATE SQL, then the INSERT text, then the bare
     * table name. Every other operation uses the FROM clause text, or an empty string when there
     * is none.
     */
    protected static String resolveSqlText(GraphQuery query, int operation) {
        if (operation == OP_GETDELETED) {
            if (query.getUpdate() != null)
                return query.getUpdate().toSql();
            if (query.getInsert() != null)
                return query.getInsert().getText();
            return query.getTableName();
        } else {
            return query.getFrom() != null
                    ? query.getFrom().getText()
                    : "";
        }
    }

    /**
     * Returns the column precision as a string. An empty, zero or negative size is replaced by the
     * connection's default column size for string columns only. When maxprecision is a positive
     * integer, it then overrides decimal, double and float columns: with maxprecision 18,
     * precision 30 and type Double, the result is 18.
     */
    protected String resolvePrecision(String precision, String dataType) throws ConnectorException {
        String result = precision;
        // A non-numeric precision makes parseInt throw; the catch keeps the original text and
        // skips the string default.
        try {
            int size = 0;
            if (precision != null && precision.length() > 0)
                size = Integer.parseInt(result);

            if (size <= 0) {
                if (dataType.equalsIgnoreCase("string"))
                    result = "" + connection.getDefaultColumnSize();
            }
        } catch (Exception ignored) {
        }

        // The property is read once per handler. maxPrecision is set to 0 before parsing, so after
        // an invalid value has thrown once, later calls see 0 and apply no cap.
        if (maxPrecision == -1) {
            String configured = connection.getProperty("maxprecision");
            maxPrecision = 0;

            if (configured != null && !configured.equals("")) {
                try {
                    maxPrecision = BooleanParser.toInt(configured);
                } catch (Exception ex) {
                    throw ErrorFactory.create(
                            "InvalidConnectionProperty",
                            "Incorrect value for the connection property Max Precision. It requires an integer. The following value was provided: {0}.",
                            new Object[]{configured});
                }
            }
        }

        if (maxPrecision > 0) {
            String type = dataType.toLowerCase();
            if (type.equals("decimal")
                    || type.equals("double")
                    || type.equals("float")) {
                result = "" + maxPrecision;
            }
        }

        return result;
    }

    /**
     * Maps a data type to string when ignoretypes contains * or lists the type case-insensitively,
     * and also when the type is null. Example: ignoretypes Date,Int gives the entries date and
     * int, so INT becomes string while Text is kept.
     */
    protected String resolveIgnoredType(String dataType) throws ConnectorException {
        String result = dataType;

        // The list is assigned before parsing, so a split failure throws once and later calls use
        // whatever entries were added.
        if (ignoreTypes == null) {
            ignoreTypes = new ArrayList<String>();

            String config = connection.getProperty("ignoretypes");
            if (config != null && !config.equals("")) {
                String value = config.toLowerCase();
                try {
                    String[] parts = StringUtil.split(value, ',');
                    for (int i = 0; i < parts.length; i++) {
                        ignoreTypes.add(parts[i]);
                    }
                } catch (Exception ex) {
                    throw ErrorFactory.create(
                            "InvalidConnectionProperty",
                            "Incorrect value for the connection property Ignore Types. It must be a comma-separated string of types. The following value was provided: [{0}].",
                            new Object[]{value});
                }
            }
        }

        if (ignoreTypes.size() > 0
                && (ignoreTypes.contains("*")
                        || (dataType != null && ignoreTypes.contains(dataType.toLowerCase())))) {
            result = "string";
        }

        if (result == null)
            result = "string";

        return result;
    }

    /**
     * Resolves the provider once from the connection schema, falling back to a fixed default name
     * when the schema is empty, and caches it for the handler's lifetime.
     */
    protected SchemaProvider getSchemaProvider() throws ConnectorException {
        if (schemaProvider == null) {
            String appName = connection.getSchema();

            if (StringUtil.isEmpty(appName))
                appName = "Office365";

            schemaProvider = SchemaProvider.forName(appName);
        }

        return schemaProvider;
    }

    /**
     * Only non-query commands get a non-zero operation code; queries, and statements whose
     * operation is already OP_GETDELETED, run as OP_GET. Paging is recorded only for reads, and
     * single-row behavior keeps just the first row.
     */
    protected RecordSet executeTableData(Statement stmt, List<Param> params, int behavior, String path, Hashtable props) throws Exception {
        int operationType = 0;
        int operation = stmt.getOperation();
        GraphQuery query = stmt.getQuery();

        // Example: an UPSERT statement maps to OP_POST, so executeCore sends @x-http-method POST.
        if (operation != OP_GETDELETED && !query.isQuery()) {
            if (query.getCommandType() == CommandType.UPDATE)
                operationType = OP_MERGE;
            else if (query.getCommandType() == CommandType.INSERT
                    || query.getCommandType() == CommandType.UPSERT)
                operationType = OP_POST;
            else if (query.getCommandType() == CommandType.DELETE)
                operationType = OP_DELETE;
            else if (query.getCommandType() == CommandType.GETDELETED)
                operationType = OP_GETDELETED;
        }

        List<AuthContext> rows = executeOrBatch(stmt, params, behavior, path, props, operationType, CallType.CALL_TABLE_DATA);

        // The next-page link is read from the last row of the full list, before any single-row
        // trimming; scanLimit receives the current time in milliseconds.
        if (rows.size() > 0 && (operationType == OP_GET || operationType == OP_GETDELETED))
            buildNextRows(rows.get(rows.size() - 1), props, path, stmt, params, System.currentTimeMillis());

        if (CommandBehavior.isSingleRow(behavior) && rows.size() > 1) {
            List<AuthContext> schemaRows = new ArrayList<AuthContext>();
            schemaRows.add(rows.get(0));
            rows = schemaRows;
        }

        return buildResultSet(query, operation, behavior, rows);
    }

    /**
     * A script class registered for this exact path in Config.connectorScripts is instantiated and
     * run in place of the path.
     */
    protected List<AuthContext> executeOrBatch(Statement stmt, List<Param> params, int behavior, String path, Hashtable props, int operationType, CallType callInfo) throws Exception {
        ConnectorProvider provider = null;

        if (Config.connectorScripts != null && Config.connectorScripts.containsKey(path))
            provider = (ConnectorProvider) InstanceFactory.create(Config.connectorScripts.get(path));

        return provider == null
                ? executeSql(stmt, params, behavior, path, props, operationType, callInfo)
                : executeProviderWithStatement(stmt, params, behavior, provider, props, operationType, callInfo);
    }

    /**
     * The behavior argument is forwarded as executeSql's operation code, while the statement
     * behavior passed on is 0.
     */
    protected List<AuthContext> executeRaw(String sql, Hashtable props, int behavior, CallType callInfo) throws Exception {
        return executeSql(null, null, 0, sql, props, behavior, callInfo);
    }

    protected List<AuthContext> executeSql(Statement stmt, List<Param> params, int behavior, String sql, Hashtable props, int schemaConfig, CallType callInfo) throws Exception {
        return executeCore(stmt, params, behavior, sql, props, schemaConfig, callInfo);
    }

    /**
     * Runs a provider with no statement, parameters or behavior.
     */
    protected List<AuthContext> executeProvider(ConnectorProvider provider, Hashtable props, int schemaConfig, CallType callInfo) throws Exception {
        return executeProviderWithStatement(null, null, 0, provider, props, schemaConfig, callInfo);
    }

    protected List<AuthContext> executeProviderWithStatement(Statement stmt, List<Param> params, int behavior, ConnectorProvider provider, Hashtable props, int schemaConfig, CallType callInfo) throws Exception {
        return executeCore(stmt, params, behavior, provider, props, schemaConfig, callInfo);
    }

    /**
     * Only null is replaced by the connection's catalog; an empty string is returned as is.
     */
    protected String defaultCatalog(String catalog) {
        if (catalog == null)
            catalog = connection.getCatalog();

        return catalog;
    }

    /**
     * Only null is replaced by the connection's schema; an empty string is returned as is.
     */
    protected String defaultSchema(String schema) {
        if (schema == null)
            schema = connection.getSchema();

        return schema;
    }

    /**
     * Starts paging only when the row carries a non-empty link that differs from the one already
     * held. Every other case clears the state and returns null.
     */
    protected FetchState buildNextRows(AuthContext row, Hashtable props, String path, Statement stmt, List<Param> params, long scanLimit) throws ConnectorException {
        String nextUrl = row.get(ROWS_NEXT_KEY);

        // a repeated next link ends paging
        if (nextUrl != null && !nextUrl.equals("")
                && (nextRowsResult == null || !nextUrl.equals(nextRowsResult.getNextLink()))) {
            // The link is also stored in props, which are handed to the FetchState below.
            props.put(ROWS_NEXT_KEY, nextUrl);
            nextRowsResult = new FetchState(
                    this,
                    stmt.getQuery(),
                    params,
                    path,
                    props,
                    nextUrl,
                    scanLimit);
        } else {
            nextRowsResult = null;
        }

        return nextRowsResult;
    }

    /**
     * Delegates to the connection; callers look up the returned column lists by lower-cased table
     * name.
     */
    protected Hashtable<String, ColumnList2> getSchemaMap(TableSource source, TableRefs<TableRef> joins) throws Exception {
        return this.connection.collectTableInfo(source, joins);
    }

    /**
     * Builds string columns from the parameters whose direction is 4, then from every column name
     * seen in the response rows. A column with several values becomes a count column name# plus
     * one column per value, labelled name# and the formatted index. Names already taken, compared
     * case-insensitively, are skipped, so a column repeated across rows appears once. Example:
     * email with 3 values yields email# and three numbered email columns.
     */
    private ColumnList2 buildSchemaColumns(String catalog, String schema, String tableName, List<AuthContext> responses)
            throws Exception {
        ParamList params = connection.listProcedureParams(catalog, schema, tableName);
        List<ColumnInfo> infos = new ArrayList<ColumnInfo>();
        List<String> names = new ArrayList<String>();

        if (params.getCount() > 0) {
            for (int i = 0; i < params.getCount(); i++) {
                int paramType = params.getDirection(i);

                // These columns keep the parameter's own catalog, schema, table, size and ordinal
                // rather than the response-table values.
                if (paramType == 4) {
                    String prmCatalog = params.getCatalog(i);
                    String prmSchema = params.getSchema(i);
                    String prmTable = params.getTableName(i);
                    String prmName = params.getName(i);
                    int prmSize = params.getSize(i);
                    int prmScale = params.getOrdinal(i);

                    infos.add(ColumnFactory.create(
                            prmCatalog,
                            prmSchema,
                            prmTable,
                            prmName,
                            prmSize + "",
                            prmScale,
                            "string",
                            false,
                            true,
                            null,
                            "",
                            "",
                            "",
                            false,
                            null,
                            false));

                    names.add(prmName);
                }
            }
        }

        // Response columns fall back to the connection catalog and schema when none are given.
        String useCatalog = catalog;
        if (useCatalog == null)
            useCatalog = connection.getCatalog();

        String useSchema = schema;
        if (useSchema == null)
            useSchema = connection.getSchema();

        // Numbers response columns in order of first appearance; parameter columns do not advance
        // it.
        int position = 0;

        for (AuthContext rec : responses) {
            String[] columns = rec.getNames();

            for (int c = 0; c < columns.length; c++) {
                String colName = columns[c];
                int valueCount = rec.getValueCount(colName);
                // With this setting any count above 1 is treated as a single value, so no count or
                // numbered columns are made.
                if (connection.isUpperCaseIdentifiers())
                    valueCount = valueCount > 0 ? 1 : 0;

                if (valueCount > 1) {
                    String sizeName = colName + "#";
                    if (!containsMatch(names, sizeName)) {
                        infos.add(ColumnFactory.create(
                                useCatalog,
                                useSchema,
                                tableName,
                                sizeName,
                                "2000",
                                position++,
                                "string",
                                false,
                                true,
                                null,
                                "",
                                "",
                                "",
                                false,
                                null,
                                false));
                        names.add(sizeName);
                    }
                }

                for (int idx = 0; idx < valueCount; idx++) {
                    String label = colName;
                    if (valueCount > 1)
                        label += "#" + StringUtil.formatInt(idx + 1);

                    if (!containsMatch(names, label)) {
                        infos.add(ColumnFactory.create(
                                useCatalog,
                                useSchema,
                                tableName,
                                label,
                                "2000",
                                position++,
                                "string",
                                false,
                                true,
                                null,
                                "",
                                "",
                                "",
                                false,
                                null,
                                false));
                        names.add(label);
                    }
                }
            }
        }

        return new ColumnList2(infos.toArray(new ColumnInfo[infos.size()]));
    }

    /**
     * Chooses how result columns are described. Statements with a FROM but no SELECT, DELETE,
     * CALL, INSERT or UPDATE take their columns from the first row. Otherwise the session schema
     * mode decides: an empty mode uses table metadata or row-derived columns, FullSchema and
     * ColumnsOnly pass the rows through a DynamicSchemaResolver, and any other mode throws. The
     * cursor also carries any pending paging state.
     */
    protected RecordSet buildResultSet(GraphQuery query, int operation, int behavior, List<AuthContext> rowsRaw) throws Exception {
        // The table source is the FROM table, the bare table name for OP_GETDELETED, or a DUMMY
        // placeholder, so later steps always have a name.
        TableSource ts = null;
        if (query.getFrom() != null)
            ts = query.getFrom().getTable();
        else {
            if (operation == OP_GETDELETED)
                ts = new TableSource(query.getTableName());
        }
        if (ts == null)
            ts = new TableSource("DUMMY");

        List<AuthContext> rows = rowsRaw;

        RecordSet rs = null;
        GraphQuery adjustedQuery = query;

        // a change the source answers without a row (204 No Content) counts one row, as below
        if (rows.isEmpty() && (query.getInsert() != null || query.getUpdate() != null))
            return new UpdateCountResult(1);

        // no plain SELECT ... FROM, so the columns come from the returned rows
        boolean dynamicColumns = query.getInsert() != null || query.getUpdate() != null || query.getFrom() == null;

        if (adjustedQuery.getSelect() == null
                && adjustedQuery.getDelete() == null
                && adjustedQuery.getCall() == null
                && !dynamicColumns) {
            // A first row flagged @isnonquery supplies affectedrows, with 1 as the fallback given
            // to StringUtil.toInt.
            int affected = 1;
            if (rows.size() > 0) {
                if (rows.get(0).get("@isnonquery") != null)
                    affected = StringUtil.toInt(rows.get(0).get("affectedrows"), 1);

                // The query is rebuilt from the first row's columns, so the cursor describes what
                // was actually returned.
                adjustedQuery = SchemaColumnResolver.buildFromRow(rows.get(0), ts.getName());

                Hashtable tables = getSchemaMap(ts, null);
                SchemaColumnResolver sar = new SchemaColumnResolver(connection, null, ts.getCatalog(), ts.getSchema(), ts.getName(), tables);

                adjustedQuery.getFrom().setResolver(sar);

                rs = new Cursor(
                        rows,
                        adjustedQuery.getFrom(),
                        connection,
                        null,
                        affected,
                        CommandBehavior.isCloseConnection(behavior),
                        false,
                        true);
            } else {
                // With no rows the result is only an update count.
                rs = new UpdateCountResult(affected);
            }

            return rs;
        }

        Hashtable tables = null;

        // A subclass can reject the rows through isValidResult, which drops the schema mode and
        // takes the static path below.
        String schemaConfig = this.getSession().getSchemaMode();
        if (!StringUtil.isEmpty(schemaConfig)
                && !isValidResult(rows))
            schemaConfig = null;

        ActiveSourceResolver sar;
        if (StringUtil.isEmpty(schemaConfig)) {
            if (dynamicColumns) {
                // Columns derived from the rows are registered under the lower-cased table name,
                // matching the lookup used for metadata maps.
                ColumnList2 columns = buildSchemaColumns(ts.getCatalog(), ts.getSchema(), ts.getName(), rows);
                tables = new Hashtable();
                tables.put(ts.getName().toLowerCase(), columns);
                adjustedQuery = SchemaColumnResolver.buildSelect(columns, ts.getName(), false);
            } else {
                tables = getSchemaMap(ts, adjustedQuery.getSelect() != null
                        ? adjustedQuery.getSelect().getJoins()
                        : null);

                if (adjustedQuery.getSelect() != null
                        && adjustedQuery.getSelect().isSelectAll()) {

                    // SELECT * is expanded against the fetched table metadata.
                    adjustedQuery = SelectExpander.expand(query, tables, null);

                } else if (adjustedQuery.getDelete() != null) {
                    // select only the DELETEBY columns when the response names them
                    StringBuilder cols = new StringBuilder();
                    if (rows.size() > 0) {
                        // Example: DELETEBY Id,Name builds SELECT [Id], [Name] FROM [table].
                        String by = rows.get(0).get("DELETEBY");
                        if (!StringUtil.isEmpty(by)) {
                            for (String p : StringUtil.splitTrimmed(by, true, ',')) {
                                if (cols.length() > 0)
                                    cols.append(", ");

                                cols.append("[").append(p).append("]");
                            }
                        }
                    }

                    String sourceTable = ts.getName();
                    if (cols.length() > 0) {
                        adjustedQuery = GraphQuery.parse(
                                "SELECT "
                                        + cols.toString()
                                        + " FROM [" + sourceTable + "]");
                    } else {
                        // Without DELETEBY names, the table's full column list from the metadata
                        // map is used.
                        adjustedQuery = SchemaColumnResolver.buildSelectFrom(
                                (ColumnList2) tables.get(sourceTable.toLowerCase()),
                                sourceTable,
                                true,
                                query.getFrom());
                    }
                }
            }

            // The context resolver is bound to the original query rather than the adjusted one.
            QueryContextResolver sp = new QueryContextResolver(this.connection);
            sp.bind(query, null);
            sar = new SchemaColumnResolver(
                    this.connection,
                    sp,
                    ts.getCatalog(),
                    ts.getSchema(),
                    ts.getName(),
                    tables);
        } else if (schemaConfig.equalsIgnoreCase("FullSchema")) {
            // The resolver reshapes the rows and derives their columns; the rows it returns
            // replace the fetched ones.
            DynamicSchemaResolver ucp = new DynamicSchemaResolver(connection, ts.getName(), rows);
            rows = ((DynamicSchemaResolver) ucp).getRows();

            adjustedQuery = SchemaColumnResolver.buildSelectFrom(
                    ((DynamicSchemaResolver) ucp).getColumns(),
                    ts.getName(),
                    false,
                    query.getFrom());

            sar = ucp;
        } else if (schemaConfig.equalsIgnoreCase("ColumnsOnly")) {
            // Same row handling as FullSchema, but the query keeps its own SELECT.
            DynamicSchemaResolver ucp = new DynamicSchemaResolver(connection, ts.getName(), rows);
            rows = ((DynamicSchemaResolver) ucp).getRows();

            sar = ucp;
        } else {
            throw new ConnectorException(
                    "",
                    ErrorFactory.format(
                            "Keyword not supported: '{0}'",
                            new Object[]{schemaConfig}));
        }

        adjustedQuery.getSelect().setResolver(sar);

        // Schema-only reads keep the columns but drop the rows and the paging state, so the cursor
        // is empty and has no continuation.
        if (CommandBehavior.isSchemaOnly(behavior)) {
            rows = new ArrayList<AuthContext>();
            nextRowsResult = null;
        }

        // Process-wide settings: full column names for joins default to off, and table aliases as
        // prefixes default to on.
        boolean adoOpsFullColumnNameForJoins = Config.settings.getBoolean(
                ConfigKey.ADOOpsFullColumnNameForJoins,
                false);
        boolean adoOpsTableAliasAsPrefix = Config.settings.getBoolean(
                ConfigKey.ADOOpsTableAliasAsPrefix,
                true);

        // -1 takes the affected-row position that the non-query cursor above fills with a count.
        Cursor rsObj = new Cursor(
                rows,
                adjustedQuery.getFrom(),
                connection,
                null,
                -1,
                CommandBehavior.isCloseConnection(behavior),
                adoOpsFullColumnNameForJoins,
                adoOpsTableAliasAsPrefix);

        if (nextRowsResult != null)
            rsObj.setState(nextRowsResult);

        rs = rsObj;

        return rs;
    }

    /**
     * Hook for subclasses; returning false makes buildResultSet ignore the schema mode for these
     * rows.
     */
    protected boolean isValidResult(List<AuthContext> rows) {
        return true;
    }

    /**
     * Strips one trailing slash, then a trailing db.rsc, from the prefix before joining. A name
     * starting with / is appended directly, an empty prefix returns the name unchanged, and
     * otherwise a slash is inserted: prefix base/ and name users give base/users.
     */
    protected static String joinPath(String prefix, String name) {
        if (prefix.endsWith("/"))
            prefix = prefix.substring(0, prefix.length() - 1);

        if (prefix.endsWith("db.rsc"))
            prefix = prefix.substring(0, prefix.length() - "db.rsc".length());

        return name.startsWith("/") ? prefix + name :
                !StringUtil.isEmpty(prefix) ? prefix + "/" + name : name;
    }

    /**
     * Returns null unless both values are present and the type is decimal, double or float. A
     * scale above the size is capped at one below it: size 10 with scale 12 gives 9, while scale 4
     * is returned unchanged. Non-numeric values raise a configuration error.
     */
    protected static String scaleFromPrecision(String size, String scale, String dataType) throws ConnectorException {
        if (scale == null
                || scale.equals("")
                || size == null
                || size.equals(""))
            return null;

        String type = dataType.toLowerCase();
        if (!type.equals("decimal")
                && !type.equals("double")
                && !type.equals("float"))
            return null;

        try {
            int value = BooleanParser.toInt(scale);
            int finalSize = BooleanParser.toInt(size);

            // the scale must stay below the precision
            if (value > finalSize)
                return "" + (finalSize - 1);

            return "" + scale;
        } catch (Exception ex) {
            throw ErrorFactory.create(
                    "InvalidConnectionProperty",
                    "Invalid schema configuration: The scale and size (precision) must be numeric.",
                    new Object[0]);
        }
    }

    private static TraceSource getTraceSource() {
        return TraceSources.getDefault();
    }

    /**
     * Runs one script call and returns the rows it collected. The shared runner is created or
     * reset, then given the query context, a fresh collector, the HTTP method and the inputs
     * before a provider or a script path runs. A path that is not a file is resolved against the
     * database directory. When no file exists there either, the object is generated from the
     * schema provider's definition; a missing definition logs the name and returns an empty list.
     */
    private List<AuthContext> executeCore(Statement stmt, List<Param> params, int behavior, Object source, Hashtable props, int schemaConfig, CallType callInfo) throws Exception {
        GraphQuery query = stmt == null ? null : stmt.getQuery();
        // Null properties are replaced so the method key can always be added.
        if (props == null)
            props = new Hashtable();

        // The first call builds the runner; later calls reset and reuse it.
        if (statementRunner == null) {
            initStatementRunner();
        } else {
            statementRunner.reset();
        }

        configureStatement(this.connection, query, params, behavior);

        // A new collector per call keeps each call's rows separate from earlier calls.
        RowCollector stmtCollector = new RowCollector();
        statementRunner.setRowCollector(stmtCollector);

        // the operation decides the HTTP method passed to the script
        switch (schemaConfig) {
            case OP_POST:
                props.put("@x-http-method", "POST");
                break;
            case OP_MERGE:
                props.put("@x-http-method", "MERGE");
                break;
            case OP_DELETE:
                props.put("@x-http-method", "DELETE");
                break;
            case OP_GET:
                props.put("@x-http-method", "GET");
                break;
            case OP_GETDELETED:
                props.put("@x-http-method", "GETDELETED");
                break;
        }

        statementRunner.setInputs(props);

        // The schema row is switched to multi-valued before the loop, which puts one value per
        // declared column under each key ending in #.
        if (callInfo == CallType.CALL_TABLE_DATA
                && query != null
                && query.getColumnSchema() != null) {
            AuthContext schemaRow = statementRunner.getSchemaRow();

            schemaRow.setMultiValued(true);

            for (ColumnSpec col : query.getColumnSchema().getColumns()) {
                schemaRow.put("columnname#", col.name);
                schemaRow.put("datatype#", col.dataType);
                schemaRow.put("rsbdatatype#", col.getRsbDataType());
                schemaRow.put("iskey#", "" + col.isKey);
                schemaRow.put("columnsize#", "" + col.size);
                schemaRow.put("scale#", "" + col.scale);
                schemaRow.put("isnullable#", "" + col.isNullable);
                schemaRow.put("columndefault#", "" + col.defaultValue);
                schemaRow.put("autoincrement#", "" + col.autoIncrement);
            }
        }

        // a provider was passed
        if (source instanceof ConnectorProvider) {
            statementRunner.run((ConnectorProvider) source);
        } else { // a path was passed
            String stmt1 = (String) source;

            // Operation calls and existing files run the given text or path directly; anything
            // else is looked up relative to the database directory.
            if (callInfo != CallType.CALL_OPERATION
                    && !StringUtil.fileExists(stmt1)) {
                String defBundle = connection.resolvePath(connection.getDatabasePath(), false);

                String path = StringUtil.getScriptPath(
                        statementRunner.getContext(),
                        stmt1);
                String name = StringUtil.getScriptName(
                        statementRunner.getContext(),
                        stmt1);

                String qualifiedPath = StringUtil.combinePath(defBundle, path);
                String sql = null;
                if (StringUtil.fileExists(qualifiedPath)) {
                    applyCommand(qualifiedPath);
                } else {
                    // No script file exists, so the definition comes from the schema provider; an
                    // empty one means the table is unknown.
                    sql = getSchemaProvider().getDefinition(path);
                    // table doesn't exist so return empty set
                    if (StringUtil.isEmpty(sql)) {
                        String objName = name;
                        // The logged name is prefixed with the active schema when there is one,
                        // e.g. sales.Users.
                        String defSchema = connection.getActiveSchema();
                        if (defSchema != null
                                && defSchema.length() > 0)
                            objName = defSchema + "." + objName;

                        connection.logMessage(
                                MessageFormatter.format(
                                        "Invalid object name '{0}'.",
                                        new Object[]{objName}),
                                2);

                        return new ArrayList<AuthContext>();
                    }

                    // The object is generated from the definition instead of a script file being
                    // run.
                    createObject(sql, path, defBundle);
                }
            } else {
                applyCommand(stmt1);
            }
        }

        List<AuthContext> list = stmtCollector.getRows();

        // flag table data that exceeds the connection's row limit
        this.rowLimitExceeded = false;
        // A maxRows of -1 disables the check, and only table-data calls can set the flag.
        if (connection.maxRows != -1
                && list.size() > connection.maxRows
                && callInfo == CallType.CALL_TABLE_DATA) {
            this.rowLimitExceeded = true;
        }

        return list;

    }

    /**
     * Looks for .dll files in the directory part of the application path, then in its bin
     * subdirectory, and passes the first directory that has any to the runner. Any failure, or no
     * match, leaves the path null.
     */
    private void initStatementRunner() throws ConnectorException {
        String path = null;
        try {
            String dir = connection.getAppDirectory();
            dir = StringUtil.getDirectoryName(dir);
            if (!StringUtil.isEmpty(dir)) {
                String binDir = StringUtil.combinePath(dir, "bin");
                if (StringUtil.listFiles(dir, "*.dll").length != 0)
                    path = dir;
                else if (StringUtil.directoryExists(binDir)
                        && StringUtil.listFiles(binDir, "*.dll").length != 0)
                    path = binDir;
            }
        } catch (Exception ignored) {
        }

        statementRunner = new StatementRunner(
                null,
                path,
                getTraceSource());
    }

    /**
     * The last parameter receives the statement behavior and is published as the behavior
     * variable. Inputs and outputs are inherited, and the query, parameters and connection are
     * published as variables and value providers. The nearest wrapping StatementHandle, if any,
     * becomes the statement variable.
     */
    private void configureStatement(AbstractConnection activeConnection, GraphQuery query, List<Param> params, int schemaConfig) throws ConnectorException {
        ((ScriptContext) statementRunner.getContext()).getExecutionContext().options.inheritInputs = true;
        ((ScriptContext) statementRunner.getContext()).getExecutionContext().options.inheritOutputs = true;

        statementRunner.getContext().setVariable("query", query);
        statementRunner.getContext().setVariable("parameters", params);
        statementRunner.getContext().setVariable("behavior", schemaConfig);

        statementRunner.getContext().setVariable("connection", activeConnection);
        ValueProvider[] providers = new ValueProvider[2];
        providers[0] = new ConnectionValueProvider(activeConnection);
        providers[1] = new QueryValueProvider(query, params, schemaConfig);
        statementRunner.setValueProviders(providers);

        // expose the first statement among the callers
        ConnectionBase conn = this;
        while (conn.getCaller() != null) {
            conn = conn.getCaller();
            if (conn instanceof StatementHandle) {
                statementRunner.getContext().setVariable("statement", conn);
                break;
            }
        }
    }

    /**
     * Runs the given text or path in the runner's script context.
     */
    private void applyCommand(String code) throws ConnectorException {
        ((ScriptContext) statementRunner.getContext()).execute(code);
    }

    /**
     * Points the execution environment at the application directory before building the object
     * from the definition, the path and the bundle directory.
     */
    private void createObject(String sql, String path, String defBundle) throws ConnectorException {
        ExecutionContext ctx = ((ScriptContext) statementRunner.getContext()).getExecutionContext();

        SchemaObjectBuilder creator = new SchemaObjectBuilder(null);

        ctx.getEnvironment().useAppDirectory = true;
        ctx.getEnvironment().appDirectory = connection.getAppDirectory();

        creator.configure(
                defBundle,
                path,
                sql,
                null,
                null);
        creator.build(ctx);
    }

    /**
     * Linear, case-insensitive lookup used to skip duplicate column names.
     */
    private boolean containsMatch(List<String> strings, String singleValue) {
        for (String item : strings) {
            if (StringUtil.equalsIgnoreCase(item, singleValue)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Class-wide trace instance created when the class loads.
     */
    static GenerateSchemaFilesTrace traceSource = new GenerateSchemaFilesTrace(
            1,
            "GenerateSchemaFiles"
    );
}
