/*
 * Copies a source table into a cache table in time-windowed batches. The constructor picks the
 * timestamp column from configuration, converts the interval setting to minutes and builds the
 * select list. replicate then finds a start time from the cache sync status, the cache maximum, a
 * configured start date or the source minimum. It may also count deleted rows, then calls
 * replicateRange once per window and writes a status row after each batch. A timeColumn of '*'
 * means no configured candidate column exists, and a single unbounded copy is made instead.
 */
package TelmeTec;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ReplicationTask {
    protected StatementHandle source;
    protected AbstractConnection connection;
    protected CacheServer cacheConnection;
    /**
     * The column compared with the window limits in generated WHERE clauses, or '*' when none of
     * the configured candidate columns exists in the source table.
     */
    protected String timeColumn;
    protected String sourceTable;
    protected String cacheTable;
    /**
     * The SQL function name that getMinValue applies to the time column; it is null when not
     * configured, and replicate then skips that step.
     */
    protected String minFunction;
    /**
     * Read from the ReplicationSupportDeleted setting, with a default of false.
     */
    protected boolean supportsDeleted = false;
    /**
     * Batch length in minutes once the constructor multiplies the configured count by
     * intervalMinutes; a value of 0 turns windowing off, so one open-ended batch runs.
     */
    protected int interval = 0;
    /**
     * Minutes per interval unit; it stays 0 for an unrecognised unit, which forces interval to 0.
     */
    protected int intervalMinutes = 0;

    /**
     * Select-list text for the CACHE statements: empty, '*', the source table's quoted select
     * list, or the quoted names of source columns missing from the cache table's column list.
     */
    protected StringBuilder columns;

    /**
     * The parsed cache query whose table supplies the cache and source names and the cache-time
     * flag.
     */
    protected GraphQuery query;

    protected boolean useCacheTime = false;
    protected boolean useIdentity = false;
    protected boolean useRowVersion = false;
    protected boolean skipDeleted = false;
    /**
     * Source table names for which countDeleted returns 0 without running GETDELETED; the names
     * are compared exactly, and the comparison is case-sensitive.
     */
    ArrayList<String> skipTables = new ArrayList();
    /**
     * Filled by replicate from the source metadata; checkPrimaryKeys requires each of these names
     * to appear in columns.
     */
    ArrayList<String> primaryKeys = new ArrayList();
    /**
     * Days added to the current time to find the earliest date GETDELETED searches from, which is
     * 28 days back.
     */
    final static int DELETE_LOOKBACK_OFFSET = -28;

    ReplicationTask(AbstractConnection connection, StatementHandle query, GraphQuery cacheQuery) throws Exception {
        this.connection = connection;
        this.source = query;
        CacheManager manager = this.connection.getMetadataCache();

        this.query = cacheQuery;

        this.cacheConnection = manager.createCacheDb();
        this.cacheConnection.sourceConnection = this.connection;

        // A table with a source table reads from that source's name; otherwise the source and
        // cache tables share one name.
        this.sourceTable = this.query.getTable().getSourceTable() == null ? this.query.getTable().getName() : this.query.getTable().getSourceTable().getName();
        this.cacheTable = this.query.getTable().getName();

        String[] timeChecks = splitColumns(Config.current.get(ConfigKey.ReplicationTimeCheckColumn));

        // Takes the first configured candidate, in list order, that the source table actually has;
        // if none is found the value is '*'.
        this.timeColumn = findTimeColumn(connection.listColumns(null, null, this.sourceTable), timeChecks);
        if (timeChecks == null) {
            throw ErrorFactory.create("ReplicationException", "Replication is not currently supported for this data source.", new Object[0]);
        }
        if (this.query.getTable().isCacheTime())
            useCacheTime = true;
        if (this.query.getTable().isIdentity())
            useIdentity = true;
        if (this.query.getTable().isRowVersion())
            useRowVersion = true;
        this.supportsDeleted =  Config.current.getBoolean(ConfigKey.ReplicationSupportDeleted, false);
        // skipDeleted is still false at this point, so the skip list loads whenever deleted-row
        // support is on.
        if (this.supportsDeleted && !skipDeleted) {
            String skips = Config.current.get(ConfigKey.ReplicationSkipGetDeleted);
            if (!StringUtil.isNullOrEmpty(skips)) {
                for (String table : StringUtil.tokenize(skips, ','))
                    this.skipTables.add(table);
            }
        }
        this.minFunction = Config.current.getOrDefault(ConfigKey.ReplicationMinFunction, (String) null);
        // A ReplicateIntervalUnit connection property overrides the cache options' unit; matching
        // is by prefix and ignores case.
        String unit = connection.getProperty("ReplicateIntervalUnit") != null ? connection.getProperty("ReplicateIntervalUnit") : this.cacheConnection.getOptions().getIntervalUnit();
        unit = unit.toLowerCase();
        // At most one prefix matches, since 'min' and 'mon' differ; a unit such as 'seconds' or a
        // bare 'm' leaves intervalMinutes at 0.
        if (unit.startsWith("min"))
            this.intervalMinutes = 1;
        if (unit.startsWith("h"))
            this.intervalMinutes = 60;
        if (unit.startsWith("d"))
            this.intervalMinutes = 1440;
        if (unit.startsWith("w"))
            this.intervalMinutes = 10080;
        if (unit.startsWith("mon"))
            this.intervalMinutes = 43200;
        if (unit.startsWith("y"))
            this.intervalMinutes = 525600;
        
        // Example: ReplicateInterval '6' with unit 'hours' gives 6 * 60 = 360 minutes per batch.
        this.interval = connection.getProperty("ReplicateInterval") != null ?
                StringUtil.parseInt(connection.getProperty("ReplicateInterval"), 180) :
                this.cacheConnection.getOptions().getInterval();
        this.interval *= this.intervalMinutes;
        this.columns = new StringBuilder();

        int cacheEn = this.cacheConnection.getOptions().getCacheMode();
        // When this is false, every branch below leaves columns empty.
        boolean parseColumns = this.cacheConnection.getOptions().isCacheQuery() && cacheEn == -1;
        // Branch choice: a table with a source table and no cached columns copies that source's
        // select list, a table with no cached columns copies '*', and otherwise only source
        // columns missing from the cache column list are named.
        if (this.query.getTable().getSourceTable() != null && this.query.getTable().getColumns(this.query.getTarget().getName()).size() == 0) {
            if (parseColumns)
                this.columns.append(Query.getInstance().quoteColumns(this.query.getTable().getSourceTable().getSelectList()));
        } else if (parseColumns && this.query.getTable().getColumns(this.query.getTarget().getName()).size() == 0) {
            this.columns.append("*");
        } else {
            ColumnDescriptor[] allFields = connection.getColumns(null, null, this.sourceTable);
            List<String> fieldsNotInCache = new ArrayList();
            for (ColumnDescriptor field : allFields) {
                Vector fieldsInCache = this.query.getTable().getColumns(this.query.getTarget().getName());
                boolean found = false;
                // The match ignores case, so 'ID' in the source matches 'id' in the cache column
                // list.
                for (int j = 0; j < fieldsInCache.size(); j++) {
                    String f = (String) fieldsInCache.get(j);
                    if (field.getName().toLowerCase().equals(f.toLowerCase()))
                        found = true;
                }
                if (!found)
                    fieldsNotInCache.add(field.getName());
            }
            if (!parseColumns) {
                for (String fieldToCache : fieldsNotInCache) {
                }
            } else {
                for (String fieldToCache : fieldsNotInCache) {
                    // A comma follows every name except the last one in the list, so [A, B, C]
                    // yields A,B,C with each name quoted by the cache driver.
                    this.columns.append(this.cacheConnection.getDriver()
                            .quoteIdentifier(fieldToCache)).append((fieldsNotInCache.indexOf(fieldToCache) != fieldsNotInCache.size() - 1) ?
                            "," : "");
                }
            }
        }
    }

    /**
     * The CACHE statements the task writes go straight to the cache database and are copied in
     * bulk (into the _TEMP table, then merged by key); other statements run on the source.
     */
    private RecordSet executeQuery(List<Param> pList, String query) throws Exception {
        TableDescriptor statement = GraphQuery.parse(query).getStatement();
        if (statement instanceof CacheStatement) {
            ((CacheStatement) statement).useBulkCopy = true;
            CacheManager cache = this.connection.getMetadataCache();
            return cache.executeUpdate(cache.cacheDb, (CacheStatement) statement, pList);
        }
        // Any non-CACHE text, such as the MIN query, runs on the source connection with the given
        // parameters.
        return new StatementFactory().create(this.connection, 1, query).execute(pList);
    }

    /**
     * True for a client's CACHE statement that the task runs: a copy of a source table's columns
     * as the task writes it itself. A WHERE, TEMP, ALTER SCHEMA, SCHEMA ONLY, GETDELETED or a
     * transaction is not part of the task's statements, so those run as given.
     */
    static boolean replicates(CacheStatement statement) {
        SelectStatement select = statement.getSelectStatement();
        // A statement without a select part also yields false.
        return select != null && select.getWhere() == null && select.getTables().size() == 1 && !statement.isTempCache()
                && !statement.isAlterSchema() && !statement.isMetadataOnly() && statement.getTransactionId() == null;
    }

    public boolean hasCacheTable() {
        return this.cacheConnection.hasTable(this.cacheTable);
    }

    /**
     * Counts non-null time-column values in the cache table. If the query fails, it logs the error
     * and returns 0; the cache connection is opened and closed within the call.
     */
    public int countRows() throws Exception {
        ResultSet records = null;
        int count = 0;
        StringBuffer sb = new StringBuffer();
        long startTime = System.currentTimeMillis();
        try {
            this.cacheConnection.open();
            Dialect dialect = this.cacheConnection.getDriver()
                    .getDialect();
            // COUNT skips nulls in the named column; with a timeColumn of '*' this becomes
            // COUNT(*) and counts every row.
            String query = dialect.translate(GraphQuery.prepare("SELECT COUNT(" + this.timeColumn + ") AS Count FROM [" + this.cacheTable + "]"));
            sb.append("Executed cache query: " + query);

            records = this.cacheConnection.executeQuery(query, 0, null, 3);
            while (records.next()) {
                if (!records.wasNull())
                    count = records.getInt("Count");
            }
        } catch (Exception ex) {
            sb.append("Error: " + StringUtil.errorText(ex));
            this.connection.logMessage(sb.toString(), 0);
        } finally {
            // Close failures are ignored so the count read so far is still returned.
            try {
                this.cacheConnection.close();
            } catch (Exception ex) {}
            if (records != null)
                try {
                    records.close();
                } catch (Exception ex) {}
        }
        long endTime = System.currentTimeMillis();
        sb.append(" Success: ");
        sb.append("(").append(endTime - startTime).append(" ms)");
        this.connection.logMessage(sb.toString(), 1);

        return count;
    }

    /**
     * Returns the cache table's last sync time. It uses the LastModTime stored for this table in
     * the sync status table, or else the maximum time-column value in the cache table, moved back
     * five minutes. It returns null when timeColumn is '*' or no value is found.
     */
    public DateFormatter getLastModified() throws Exception {
        if (this.timeColumn.equalsIgnoreCase("*"))
            return null;
        ResultSet records = null;
        DateFormatter value = null;
        StringBuffer sb = new StringBuffer();
        long startTime = System.currentTimeMillis();
        try {
            this.cacheConnection.open();
            Dialect dialect = this.cacheConnection.getDriver().getDialect();
            // Single quotes in the table name are doubled so the name fits inside the SQL string
            // literal.
            String query = dialect.translate(GraphQuery.prepare("SELECT LastModTime AS Max FROM CDATA_SYNC_STATUS WHERE TableName='" + this.cacheTable.replace("'", "''") + "'"));

            sb.append(Messages2.format("Executing cache query: [{0}] ", new Object[] { query }));

            // A failure of the status lookup is logged, and the method then falls back to the MAX
            // query below.
            try {
                records = this.cacheConnection.executeQuery(query, 0, null, 3);
                while (records.next()) {
                    Object maxValue = records.getObject("Max");
                    if (!records.wasNull()) {
                        // When several status rows match, the last non-null one wins.
                        value = new DateFormatter(records.getTimestamp("Max"));
                    }
                }
            } catch (Exception ex) {
                sb.append("Error: " + StringUtil.errorText(ex));
                this.connection.logMessage(sb.toString(), 0);
            }
            if (value == null) {
                query = dialect.translate(GraphQuery.prepare("SELECT MAX(" + this.cacheConnection.getDriver()
                        .quoteIdentifier(this.timeColumn) + ") AS Max FROM [" + this.cacheTable + "]"));
                sb.append("Executed cache query: " + query);
                records = this.cacheConnection.executeQuery(query, 0, null, 3);
                while (records.next()) {
                    Object maxValue = records.getObject("Max");
                    if (!records.wasNull())
                        value = DateFormatter.parse(StringUtil.asString(maxValue));
                }
            }
        } catch (Exception ex) {
            // A failure of the fallback query is logged, and the method returns whatever value was
            // already found, possibly null.
            sb.append(Messages2.format("Error: {0}", new Object[] { StringUtil.errorText(ex) }));
            this.connection.logMessage(sb.toString(), 0);
        } finally {
            try {
                this.cacheConnection.close();
            } catch (Exception ex) {}
            if (records != null)
                try {
                    records.close();
                } catch (Exception ex) {}
        }
        long endTime = System.currentTimeMillis();

        sb.append(Messages2.format("Success: ({0} ms).", new Object[] { Long.valueOf(endTime - startTime) }));
        this.connection.logMessage(sb.toString(), 1);
        // The next window starts five minutes before the recorded time; for example, a last time
        // of 10:00 makes the next batch start at 09:55.
        if (value != null)
            value.addMinutes(-5);
        return value;
    }

    /**
     * Runs minFunction over the source time column; for example, MIN gives SELECT MIN(col) AS Min
     * FROM [table]. Any error, or a result without exactly one column and one row, returns null.
     */
    public DateFormatter getMinValue() throws Exception {
        if (this.timeColumn.equalsIgnoreCase("*"))
            return null;
        String query = "SELECT " + this.minFunction + "(" + this.timeColumn + ") AS Min FROM [" + this.sourceTable + "]";
        RecordSet result = null;
        try {
            result = executeQuery(null, query);

            return (result.getColumnCount() == 1 && result.next()) ? DateFormatter.parse(result.getValue(0) + "") : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (result != null)
                try {
                    result.close();
                } catch (Exception ex) {}
        }
    }

    /**
     * Runs a GETDELETED CACHE statement for this table and returns its affected row count. It
     * returns 0 for a skipped table, a null start date or a cache table with no counted rows.
     */
    public int countDeleted(DateFormatter minimumDate) throws Exception {
        if (this.skipTables.size() > 0 && this.skipTables.contains(this.sourceTable))
            return 0;
        int deletedCount = 0;
        if (minimumDate == null)
            return 0;
        if (countRows() <= 0)
            return 0;
        // The search starts at minimumDate but never earlier than 28 days ago; with a minimumDate
        // 60 days back, the statement uses now minus 28 days.
        DateFormatter startingDate = new DateFormatter(minimumDate.getValue());
        DateFormatter minDate = DateFormatter.now();
        minDate.addDays(DELETE_LOOKBACK_OFFSET);
        if (startingDate.compareTo(minDate) < 0)
            startingDate = minDate;
        String query = "CACHE [" + this.cacheTable + "] GETDELETED FROM [" + this.sourceTable + "] WHERE " + this.timeColumn + " >= '" + startingDate.toString() + "'";
        RecordSet result = null;
        try {
            result = executeQuery(null, query);
            deletedCount = result.getAffectedRows();
        } catch (Exception ex) {
            // Errors propagate unless the ReplicateIgnoreDeletedErrors property parses as true; in
            // that case a warning is logged and the count stays 0.
            if (!StringUtil.parseBoolean((this.connection
                    .getProperty("ReplicateIgnoreDeletedErrors")), false))
                throw ex;
            this.connection.logMessage(Messages2.format("Warning: ReplicateIgnoreDeletedErrors is set to true, an error occured in GETDELETED but was ignored."), 1);
        } finally {
            if (result != null)
                try {
                    result.close();
                } catch (Exception ex) {}
        }
        return deletedCount;
    }

    /**
     * Builds and runs one CACHE statement for a single window and returns the affected row count.
     * With both limits and inclusive false, the clause is WHERE col > 'L' AND col <= 'U'; with
     * neither limit, no WHERE is added and the whole table is copied.
     */
    public int replicateRange(DateFormatter lowerLimit, DateFormatter upperLimit, boolean inclusive) throws Exception {
        int rows = -1;
        String queryString = "CACHE";
        // The TEMP keyword is added only when the cache options mark the cache as temporary.
        if (this.cacheConnection.getOptions().isTemporary())
            queryString = queryString + " TEMP";
        queryString = queryString + " [" + this.cacheTable + "]";
        queryString = queryString + " SELECT " + this.columns;

        queryString = queryString + " FROM [" + this.sourceTable + "]";
        if (lowerLimit != null || upperLimit != null)
            queryString = queryString + " WHERE ";
        if (lowerLimit != null)
            if (inclusive) {
                queryString = queryString + this.timeColumn + " >= '" + lowerLimit.toString() + "'";
            } else {
                queryString = queryString + this.timeColumn + " > '" + lowerLimit.toString() + "'";
            }
        if (lowerLimit != null && upperLimit != null)
            queryString = queryString + " AND ";
        if (upperLimit != null)
            queryString = queryString + this.timeColumn + " <= '" + upperLimit.toString() + "'";
        // Because the text starts with CACHE, executeQuery routes it to the cache manager with
        // bulk copy switched on.
        RecordSet records = executeQuery(null, queryString);
        try {
            rows = records.getAffectedRows();
        } finally {
            records.close();
        }
        return rows;
    }

    /**
     * Runs a CACHE ... ALTER SCHEMA SCHEMA ONLY statement over the same select list without a
     * WHERE clause; its result is not read.
     */
    private void alterSchema() throws Exception {
        String query = "CACHE [" + this.cacheTable + "]";
        query = query + " ALTER SCHEMA";
        query = query + " SCHEMA ONLY";
        query = query + " SELECT " + this.columns;
        query = query + " FROM [" + this.sourceTable + "]";
        RecordSet records = executeQuery(null, query);
    }

    /**
     * Runs the batch loop as the connection's job; on failure, writes an error status with a
     * resume date, unless the job was cancelled or stopped, and rethrows.
     */
    public RecordSet replicate() throws Exception {
        // A fresh job object is stored first so that the catch block can read its cancelled and
        // stopped flags.
        this.connection.getMetadataCache().context.job = new JobContext.Job();
        DateFormatter lowerLimit;
        DateFormatter upperLimit;
        DateFormatter startTime = DateFormatter.now();
        DateFormatter currentUpperLimit = null;
        try {
            this.connection.logMessage(Messages2.format("Executed query: [{0}].", new Object[]{this.query.getSql()}), 2);
            lowerLimit = null;
            upperLimit = null;
            boolean hasCacheTable = hasCacheTable();
            int deletedRows = 0;
            boolean inclusive = false;
            // With DropExisting set, the status row is cleared and the table is treated as absent,
            // so alterSchema, getLastModified and countDeleted are all skipped.
            if (this.cacheConnection.getOptions().isDropExisting() && hasCacheTable) {
                SyncStatusCache statusTable = new SyncStatusCache(this.cacheConnection.getDriver()
                        .getProviderName(), this.cacheConnection.getDriver()
                        .getConnectionString());
                statusTable.clearStatus(this.cacheTable);
                statusTable.close();
                hasCacheTable = false;
            }
            // alterSchema runs only on an existing cache table whose table carries the cache-time
            // flag.
            if (hasCacheTable && this.useCacheTime)
                alterSchema();
            // Primary keys come from the source metadata; checkPrimaryKeys tests them against the
            // select list only when a time column exists.
            ColumnList2 cols = this.connection.listColumns(null, null, this.sourceTable);
            for (int i = 0; i < cols.getCount(); i++) {
                if (cols.isPrimaryKey(i))
                    this.primaryKeys.add(cols.getColumnName(i));
            }
            if (!this.timeColumn.equalsIgnoreCase("*")) {
                checkPrimaryKeys();
                if (hasCacheTable)
                    lowerLimit = getLastModified();
                // The start time is chosen in order: cache status or maximum, then
                // ReplicateStartDate, then minFunction on the source. Only the last source makes
                // the first batch inclusive, so rows exactly at the minimum are copied.
                if (lowerLimit == null) {
                    String startDate = this.connection.getProperty("ReplicateStartDate");
                    if (!StringUtil.isNullOrEmpty(startDate)) {
                        try {
                            lowerLimit = DateFormatter.parse(startDate);
                        } catch (Exception ex) {
                            throw ErrorFactory.create("ReplicationException", "Failed to parse ReplicateStartDate.", new Object[0]);
                        }
                    }
                }
                if (lowerLimit == null && !StringUtil.isNullOrEmpty(this.minFunction)) {
                    lowerLimit = getMinValue();
                    inclusive = true;
                }
                // upperLimit is null when interval is 0, when there is no start, or when start
                // plus interval is not before now; the first batch is then open-ended and the loop
                // ends after it.
                upperLimit = nextBatchEnd(this.interval, lowerLimit);

                // Deleted rows are counted once, from the start time, before any batch runs.
                if (this.supportsDeleted && !this.skipDeleted && hasCacheTable)
                    deletedRows = countDeleted(lowerLimit);
            }

            int errorCount = 0;
            int totalRows = 0;
            while (true) {
                if (lowerLimit != null) {
                    // Holds the start of the batch about to run; the catch block stores it as the
                    // resume date if the batch fails.
                    currentUpperLimit = new DateFormatter(lowerLimit.getValue());
                }
                int rows = replicateRange(lowerLimit, upperLimit, inclusive);
                // Only the first batch uses >=. Each later lower limit equals the previous upper
                // limit, which that batch already included with <=, so > avoids copying those rows
                // twice.
                if (inclusive)
                    inclusive = false;
                // A negative affected-row count ends the loop without writing a status row.
                if (rows <= -1)
                    break;
                totalRows += rows;
                // A status row is written after every batch, using the batch end as the
                // last-modified time, or the run start for an open-ended batch.
                logStatus("", (upperLimit == null) ? startTime : upperLimit, startTime, totalRows);
                if (upperLimit == null)
                    break;
                // An empty window widens instead of advancing: lowerLimit stays and upperLimit
                // moves one interval further, so with 60 minutes, an empty window L..L+60 is
                // followed by L..L+120.
                if (rows == 0) {
                    upperLimit = nextBatchEnd(this.interval, upperLimit);
                    continue;
                }
                // A non-empty window advances: the next window starts at this end and spans one
                // interval, or becomes open-ended when it would reach now.
                lowerLimit = new DateFormatter(upperLimit.getValue());
                upperLimit = nextBatchEnd(this.interval, lowerLimit);
            }

            RecordSet result = new UpdateCountResult(totalRows);

            DateFormatter endTime = DateFormatter.now();
            StringBuilder sb = new StringBuilder();
            sb.append(Messages2.format("Executed query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).", new Object[] { this.query.getSql(), Integer.valueOf(deletedRows), Integer.valueOf(totalRows), Long.valueOf(StringUtil.dateDiff(endTime.getValue(), startTime.getValue(), "millisecond")) }));
            this.connection.logMessage(sb.toString(), 1);
            return result;
        } catch (Exception ex) {
            DateFormatter resumeDate;
            // Resume is the failed batch start, so the next run copies that window again.
            if (this.connection.getMetadataCache().context.job != null && !this.connection.getMetadataCache().context.job.cancelled && !this.connection.getMetadataCache().context.job.stopped) {
                resumeDate = currentUpperLimit;
            } else {
                // A cancelled or stopped job records a null resume date in the error status.
                resumeDate = null;
            }
            // The error status row carries the exception text before the exception is rethrown to
            // the caller.
            logStatus(StringUtil.errorText(ex), resumeDate, startTime, -1);
            throw ex;
        }
    }

    /**
     * Writes one status row for the cache table: status S with 'Records affected: n' when
     * errorMessage is empty, otherwise status E with the message. A new status-cache handle is
     * opened and closed on each call.
     */
    private void logStatus(String errorMessage, DateFormatter lastModified, DateFormatter startTime, int rowCount) throws Exception {
        SyncStatusCache statusTable = new SyncStatusCache(this.cacheConnection.getDriver()
                .getProviderName(), this.cacheConnection.getDriver()
                .getConnectionString());
        String status = "";
        String message = "";
        if (StringUtil.isNullOrEmpty(errorMessage)) {
            status = "S";
            message = "Records affected: " + rowCount;
        } else {
            status = "E";
            message = errorMessage;
        }
        statusTable.updateStatus(new SyncStatusCache.SyncStatus(this.cacheTable, lastModified, startTime, status, message));
        statusTable.close();
    }

    /**
     * Returns lowerLimit plus interval minutes when that is still before now, otherwise null. For
     * example, an interval of 360 and a lower limit two hours ago gives null, so the next batch
     * reaches the present.
     */
    private DateFormatter nextBatchEnd(int minuteInterval, DateFormatter lowerLimit) {
        if (this.interval > 0 && lowerLimit != null) {
            DateFormatter upperLimit = new DateFormatter(lowerLimit.getValue());
            upperLimit.addMinutes(this.interval);
            if (upperLimit.compareTo(DateFormatter.now()) < 0)
                return upperLimit;
        }
        return null;
    }

    /**
     * Parses 'table=col1,col2;table2=col3' and returns the columns listed for the given table,
     * matched without regard to case. It returns null for an empty config and an empty array when
     * the table is not listed; each entry must contain '='.
     */
    public static String[] parseTableColumns(String table, String config) throws ModException {
        if (StringUtil.isNullOrEmpty(config))
            return null;
        String[] excludeTables = config.split(";");
        for (int i = 0; i < excludeTables.length; i++) {
            String name = excludeTables[i].split("=")[0];
            String[] columns = excludeTables[i].split("=")[1].split(",");
            if (name.toLowerCase().equals(table.toLowerCase()))
                return columns;
        }
        return new String[0];
    }

    /**
     * Splits a comma-separated candidate list; an empty or null config gives an empty array rather
     * than null.
     */
    public static String[] splitColumns(String config) throws ModException {
        if (StringUtil.isNullOrEmpty(config))
            return new String[0];
        String[] chek = StringUtil.split(config, true, ',');
        return chek;
    }

    /**
     * Returns the first candidate, in list order, that info reports as a column, or '*' when none
     * matches or the list is null. For example, candidates [Modified, Updated] on a table with
     * only Updated give Updated.
     */
    public static String findTimeColumn(ColumnList2 info, String[] columns) throws ModException {
        String newTimeColumn = "*";
        if (columns != null) {
            for (String test : columns) {
                if (info.hasColumn(test))
                    newTimeColumn = test;
                if (!newTimeColumn.equals("*"))
                    return newTimeColumn;

            }
        } else {
            return newTimeColumn;
        }
        return newTimeColumn;
    }

    /**
     * Per-table settings, when present, take priority over the shared candidate list; a table not
     * named in them gets an empty list and therefore '*'.
     */
    public static String resolveTimeColumn(AbstractConnection connection, String tableName) throws Exception {
        String tableConfig = Config.current.get(ConfigKey.ReplicationTimeCheckTables);
        String[] timeChecks = null;
        if (!StringUtil.isNullOrEmpty(tableConfig)) {
            timeChecks = parseTableColumns(tableName, tableConfig);
        } else {
            timeChecks = splitColumns(Config.current.get(ConfigKey.ReplicationTimeCheckColumn));
        }
        if (timeChecks == null)
            throw ErrorFactory.create("ReplicationException", "Replication is not currently supported for this data source.", new Object[0]);
        ColumnList2 info = connection.listColumns(null, null, tableName);
        return findTimeColumn(info, timeChecks);
    }

    /**
     * A '*' select list satisfies every key. Otherwise each key name must occur in the lowercased
     * list text; this is a substring test, so key 'id' is satisfied by a column named 'userid'.
     */
    private void checkPrimaryKeys() throws ModException {
        String cols = this.columns.toString().toLowerCase();
        if (cols.equals("*"))
            return;
        for (String key : this.primaryKeys) {
            String testKey = key.toLowerCase();
            if (!cols.contains(testKey))
                throw new ModException("ReplicationException", "You must SELECT the primary key '" + key + "' to replicate this table.");
        }
    }
}
