/*
 * Stages rows in a copy of a target table and then folds that copy into the target. merge() first
 * finishes any staging table left from an earlier run. It then creates a fresh staging table and
 * calls prepare(), which opens the connection, builds the SQL fragments and a batched INSERT into
 * the staging table. Callers feed rows through addRow() until it returns false, call flushBatch()
 * for the partial last batch, and finish with complete(). complete() either replaces the whole
 * target or merges by key, then drops the staging table and closes the connection.
 */
package TelmeTec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BatchProcessor {
    /**
     * Cleared when merge() has to push a leftover staging table into the target, and when
     * complete() fails.
     */
    public boolean ok = true;
    /**
     * Set by prepare() from the server version check; when false, complete() falls back to
     * mergeWithoutUpsert().
     */
    public boolean mergeSupported = true;
    /**
     * False when the key spec is "*", which makes complete() empty and refill the target instead
     * of merging by key.
     */
    public boolean mergeAllowed = true;
    /**
     * Set once prepare() has opened the connection and built the statements.
     */
    public boolean started = false;
    /**
     * Set when merge() found a staging table from an earlier run.
     */
    public boolean tempExists = false;
    public String targetTable;
    public String tempTable;
    /**
     * Same suffix the constructor appends to the target name to form the staging table name.
     */
    public static final String TEMP_SUFFIX = "_TEMP";
    /**
     * Positions of key columns in column order, filled by buildStatements(); null until prepare()
     * runs, so addRow(), bindValues() and complete() all need prepare() first.
     */
    public int[] keyIndexes = null;
    public String[] keyNames = null;
    public List<String> columnNames;
    /**
     * Fragment of the form " SET a=?,... WHERE k=? AND ..."; bindValues() follows its placeholder
     * order in update mode.
     */
    private String updateClause;
    /**
     * Fragment of the form "(cols) VALUES (?,...)" with one placeholder per column, in column
     * order.
     */
    private String insertClause;
    private String insertSql;
    private String updateSql;
    private Connection connection = null;
    /**
     * Result set that mergeWithoutUpsert() is reading; bindValues() takes non-key values from it
     * when no row is given.
     */
    private ResultSet resultSet;
    /**
     * Rows per executed batch, overwritten by prepare() from the cache settings. It must not be
     * zero, because every batch check takes pendingRows modulo it, and a long modulo zero throws
     * ArithmeticException.
     */
    private int batchSize = 100;
    private int timeoutSeconds = 300;
    private String schema;
    private String dataSource;
    /**
     * Rows added since prepare(): the first row opens the transaction and each multiple of
     * batchSize triggers a commit.
     */
    private long pendingRows;
    private Dialect dialect;
    private DataConnection logger;
    private ColumnInfo[] columns;
    private CacheServer cache;
    /**
     * Batched INSERT into the staging table, created only by prepare(true).
     */
    private PreparedStatement batchStatement;
    public static final String MSG_NO_BATCH = "Batch Processor: Cache server or cache driver does not support batch operations. Using single statements.";
    public static final String MSG_STARTED = "Batch Processor: Started transaction";
    public static final String MSG_ENDED = "Batch Processor: Ended transaction";
    public static final String MSG_EXECUTING_QUERY = "Batch Processor: Executing query: ";
    public static final String MSG_EXECUTING_MERGE = "Batch Processor: Executing merge from [{0}] to [{1}]";
    public static final String MSG_MERGE_QUERY = "Batch Processor: Merge query: ";
    public static final String MSG_MERGE_DONE = "Batch Processor: Executed merge from [{0}] to [{1}]. Transaction ended.";
    public static final String MSG_MERGE_NO_UPSERT = "Batch processor: Executing merge without upsert";

    /**
     * Only stores its inputs; no connection is opened until prepare(). For example, target ORDERS
     * gets the staging table ORDERS_TEMP.
     */
    public BatchProcessor(CacheServer cache, String keySpec, ColumnInfo[] columns, TableDescriptor table) {
        this.pendingRows = 0L;
        this.batchStatement = null;
        this.cache = cache;
        if (keySpec.equals("*")) {
            this.mergeAllowed = false;
        }

        this.columns = columns;
        this.targetTable = table.getTableName();
        this.tempTable = this.targetTable + "_TEMP";
    }

    /**
     * Readies a fresh staging table for a load; must run before addRow(). An existing staging
     * table is pushed into the target by a forced complete(), which also closes that connection.
     * createTable and prepare(true) then open a new one.
     */
    public void merge(TableDescriptor table, boolean recreate) throws Exception {
        // A leftover temp table from an earlier run is merged first
        if (this.cache.tableExists(this.tempTable)) {
            // No insert statement is needed here, only the connection and the key layout that
            // complete() reads.
            this.prepare(false);
            this.ok = false;
            this.tempExists = true;
            // force makes complete() do its work even though no rows were added in this pass.
            this.complete(true);
        }

        // The staging table is built from the same descriptor and columns as the load; recreate is
        // passed through to the cache.
        this.cache.createTable(this.tempTable, table, this.columns, recreate);
        this.prepare(true);
    }

    /**
     * Reloads dialect, data source, schema, batch size and timeout from the cache on every call,
     * and resets pendingRows, so each load starts its counting from zero.
     */
    private void prepare(boolean createInsert) throws SQLException {
        this.logger = this.cache.logger;
        this.dialect = this.cache.getConfiguration().getDialect();
        this.dataSource = this.cache.getConfiguration().getDataSourceName();
        this.schema = this.cache.getConfiguration().getSchemaName();
        this.batchSize = this.cache.getSettings().getBatchSize();
        this.timeoutSeconds = this.cache.getSettings().getQueryTimeout();
        this.connection = this.dialect.openConnection(this.dataSource);
        // Checked on the freshly opened connection because the decision rests on the version that
        // server reports.
        this.mergeSupported = this.versionSupportsMerge();
        // Needs the dialect loaded above, since every name in the fragments is quoted through it.
        this.buildStatements();
        this.pendingRows = 0L;
        this.started = true;
        if (createInsert) {
            this.insertSql = "INSERT INTO " + this.dialect.getQuoter().quote(this.tempTable) + this.insertClause;
            this.batchStatement = this.connection.prepareStatement(this.insertSql);
        }

    }

    /**
     * Compares only the major and then the minor part of the server version with the dialect's
     * minimum. For example, server 12.1.5 against minimum 11.2 is decided true on the major part,
     * while 11.1 against 11.2 is false on the minor part. A dialect without a minimum gives false.
     * So does a version lacking a minor part when the majors match, and any parse or metadata
     * error.
     */
    private boolean versionSupportsMerge() {
        try {
            String minVersion = this.dialect.getMergeMinVersion();
            if (minVersion == null) {
                return false;
            } else {
                String[] serverParts = StringUtil.split(this.connection.getMetaData().getDatabaseProductVersion(), true, ".");
                String[] minParts = StringUtil.split(minVersion, true, ".");
                int serverMajor = StringUtil.parseInt(serverParts[0]);
                int minMajor = StringUtil.parseInt(minParts[0]);
                if (serverMajor > minMajor) {
                    return true;
                } else if (serverMajor != minMajor) {
                    return false;
                } else {
                    int serverMinor = StringUtil.parseInt(serverParts[1]);
                    int minMinor = StringUtil.parseInt(minParts[1]);
                    return serverMinor >= minMinor;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Binds the row's current record into the staging batch and returns row.next(). Callers
     * therefore loop while it returns true, and the row must already sit on a record. With
     * batchSize 100, rows 100, 200 and so on each execute the batch and commit; leftovers wait for
     * flushBatch().
     */
    public boolean addRow(RecordSet row, boolean insertMode) throws Exception {
        boolean committed = false;
        ++this.pendingRows;
        if (this.pendingRows == 1L) {
            // Auto-commit is turned off once per prepare(), on the first row, and stays off
            // between batches.
            this.connection.setAutoCommit(false);
            this.logger.log("Batch Processor: Started transaction", 1);
        }

        // Key values are read out separately because bindValues() places them apart from the other
        // columns in update mode.
        Object[] keyValues = new Object[this.keyIndexes.length];

        for(int i = 0; i < this.keyIndexes.length; ++i) {
            keyValues[i] = row.getValue(this.keyIndexes[i]);
        }

        this.bindValues(row, this.batchStatement, insertMode, keyValues);
        this.batchStatement.addBatch();
        // Commit every batchSize rows
        if (this.pendingRows % this.batchSize == 0L) {
            this.batchStatement.executeBatch();
            this.logger.log("Batch Processor: Ended transaction", 1);
            this.connection.commit();
            this.batchStatement.clearBatch();
            committed = true;
        }

        // Advanced only after binding, so the record just batched is the one the row pointed at on
        // entry.
        boolean hasMore = row.next();
        // The start-of-transaction log line is written only after a commit and only when another
        // row follows.
        if (hasMore && committed) {
            this.logger.log("Batch Processor: Started transaction", 1);
        }

        return hasMore;
    }

    /**
     * Runs on this processor's connection, so inside complete() the drop is part of the open
     * transaction. Failures are logged with the table name and rethrown.
     */
    public void dropTable(String table) throws Exception {
        try {
            this.executeSql("DROP TABLE " + this.dialect.getQuoter().quote(table));
        } catch (Exception e) {
            this.logger.log("Batch Processor: Failed to drop table [" + table + "]. Error message: " + e.getMessage(), 1);
            throw e;
        }

        this.logger.log("Batch Processor: Executed query: DROP TABLE [" + table + "]", 1);
    }

    /**
     * Releases the result set, batch statement and connection, ignoring errors and nulling each
     * field, so a second call finds nothing to close.
     */
    public void close() {
        closeQuietly(this.resultSet);
        if (this.batchStatement != null) {
            try {
                this.batchStatement.close();
            } catch (Exception e) {
            }

            this.batchStatement = null;
        }

        if (this.connection != null) {
            try {
                if (!this.connection.isClosed()) {
                    this.connection.close();
                }
            } catch (Exception e) {
            }

            this.connection = null;
        }

    }

    /**
     * Needs prepare() first, since it reads keyIndexes and the connection. Full replace applies
     * when merging is off or no column is a key; otherwise the dialect's merge statement is used
     * if it builds one and the server supports it, else mergeWithoutUpsert(). The work runs only
     * when forced or when rows were added. In key mode the staging table is dropped afterwards
     * even if nothing ran; in full-replace mode it is dropped only inside that work.
     */
    public void complete(boolean force) throws Exception {
        boolean fullReplace = !this.mergeAllowed || this.keyIndexes.length == 0;
        if (force || this.pendingRows > 0L) {
            // Everything from the delete through the drop is committed together below.
            this.connection.setAutoCommit(false);

            try {
                String sql;
                if (fullReplace) {
                    // WHERE 1=1 matches every row, so the target is emptied before the refill.
                    sql = "DELETE FROM " + this.dialect.getQuoter().quote(this.targetTable) + " WHERE 1=1";
                    this.logger.log("Batch Processor: Executing query: " + sql, 1);
                    this.executeSql(sql);
                    // SELECT * matches columns by position, so this relies on the staging table
                    // having the target's column order.
                    sql = "INSERT INTO " + this.dialect.getQuoter().quote(this.targetTable) + " SELECT * FROM " + this.dialect.getQuoter().quote(this.tempTable);
                    this.logger.log("Batch Processor: Executing query: " + sql, 1);
                    this.executeSql(sql);
                    this.dropTable(this.tempTable);
                } else {
                    this.logger.log(StringUtil.format("Batch Processor: Executing merge from [{0}] to [{1}]", new String[]{this.tempTable, this.targetTable}), 1);
                    sql = this.dialect.buildMergeQuery(this.targetTable, this.columnNames, this.keyIndexes);
                    // A null or empty merge statement, or a server below the dialect's minimum
                    // version, falls back to separate inserts and updates.
                    if (!StringUtil.isNullOrEmpty(sql) && this.mergeSupported) {
                        this.logger.log("Batch Processor: Merge query: " + sql, 1);
                        this.executeSql(sql);
                    } else {
                        this.mergeWithoutUpsert();
                    }
                }
            } catch (Exception e) {
                // No commit is issued on failure: ok is cleared, the connection is closed and the
                // error goes back to the caller.
                this.ok = false;
                this.close();
                throw e;
            }

            this.connection.commit();
            this.connection.setAutoCommit(true);
            this.logger.log(StringUtil.format("Batch Processor: Executed merge from [{0}] to [{1}]. Transaction ended.", new String[]{this.tempTable, this.targetTable}), 1);
        }

        // In key mode the staging table is dropped after the commit, whether or not any merge ran.
        if (!fullReplace) {
            this.dropTable(this.tempTable);
        }

        this.close();
    }

    /**
     * Executes and commits the last partial batch. With batchSize 100 and 250 rows, the final 50
     * are sent here; at 200 rows, addRow() has already committed them all and nothing runs. The
     * insert statement is closed afterwards, so no more rows may be added.
     */
    public void flushBatch() throws Exception {
        if (this.pendingRows % this.batchSize != 0L) {
            this.batchStatement.executeBatch();
            this.connection.commit();
            this.logger.log("Batch Processor: Ended transaction", 1);
            this.batchStatement.clearBatch();
        }

        if (this.batchStatement != null) {
            this.batchStatement.close();
        }

    }

    /**
     * Close errors are ignored; setting the parameter to null does not change the caller's
     * reference.
     */
    public static void closeQuietly(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
                resultSet = null;
            } catch (Exception e) {
            }
        }

    }

    /**
     * Placeholder positions differ by mode. On insert, every column binds at its own position,
     * matching insertClause. On update, non-key columns fill the SET placeholders in column order
     * and the keys then fill the WHERE placeholders. Example: columns id (key), name, age bind as
     * id=1, name=2, age=3 on insert, and as name=1, age=2, id=3 on update.
     */
    public void bindValues(RecordSet row, PreparedStatement statement, boolean insert, Object[] keyValues) throws Exception {
        int columnCount = this.columnNames.size();

        // Keys go to their column positions on insert, after the SET values on update
        for(int i = 0; i < this.keyIndexes.length; ++i) {
            // For update, column count minus key count is the number of SET placeholders, so keys
            // start right after them. When every column is a key, the SET part has no placeholders
            // and the keys start at 1.
            int position = insert ? this.keyIndexes[i] + 1 : columnCount - this.keyIndexes.length + i + 1;
            statement.setObject(position, keyValues[i]);
        }

        int nextPosition = 1;
        // Values found here by lowercased column name take priority over the row's own values.
        QueryResult overrides = new QueryResult(row, this.cache.getSettings());

        for(int column = 0; column < columnCount; ++column) {
            boolean isKey = false;

            for(int k = 0; k < this.keyIndexes.length; ++k) {
                if (column == this.keyIndexes[k]) {
                    isKey = true;
                    break;
                }
            }

            if (!isKey) {
                String columnName = this.columnNames.get(column).toLowerCase();
                Object value;
                if (overrides != null && overrides.findColumn(columnName) != null) {
                    value = overrides.findColumn(columnName).value;
                } else if (row == null) {
                    value = this.resultSet.getObject(column + 1);
                } else {
                    value = row.getValue(column);
                }

                // Date wrapper values are bound as SQL timestamps.
                if (value instanceof DateFormatter) {
                    value = new Timestamp(((DateFormatter)value).toDate().getTime());
                }

                int position;
                if (insert) {
                    position = column + 1;
                } else {
                    position = nextPosition;
                    ++nextPosition;
                }

                statement.setObject(position, value);
            }
        }

    }

    /**
     * Rebuilds column names, key indexes and the SQL fragments from columns. It must run before
     * any bindValues call. Names are quoted as the dialect quotes them, in the key condition too.
     */
    public void buildStatements() {
        // Fresh lists on each call, so a second prepare() never keeps names from an earlier build.
        this.columnNames = new ArrayList<>();
        StringBuilder columnList = new StringBuilder();
        StringBuilder placeholders = new StringBuilder();
        StringBuilder assignments = new StringBuilder();
        int columnCount = this.columns.length;
        // Keys are collected in column order here and copied into the int and String arrays below.
        List keyIndexList = new ArrayList();
        List keyNameList = new ArrayList();

        for(int i = 0; i < columnCount; ++i) {
            String name = this.columns[i].getName();
            this.columnNames.add(name);
            if (columnList.length() > 0) {
                columnList.append(",");
            }

            columnList.append(this.dialect.getQuoter().quote(name));
            if (placeholders.length() > 0) {
                placeholders.append(",");
            }

            placeholders.append("?");
            if (this.columns[i].isKey()) {
                keyNameList.add(name);
                keyIndexList.add(i);
            } else {
                if (assignments.length() > 0) {
                    assignments.append(",");
                }

                // Only non-key columns get SET assignments; keys go to the WHERE condition
                // instead.
                assignments.append(this.dialect.getQuoter().quote(name)).append("=").append("?");
            }
        }

        StringBuilder condition = new StringBuilder();
        this.keyIndexes = new int[keyIndexList.size()];
        this.keyNames = new String[keyNameList.size()];

        for(int i = 0; i < keyNameList.size(); ++i) {
            if (condition.length() > 0) {
                condition.append(" AND ");
            }

            condition.append(this.dialect.getQuoter().quote((String)keyNameList.get(i))).append("=").append("?");
            this.keyIndexes[i] = (Integer)keyIndexList.get(i);
            this.keyNames[i] = (String)keyNameList.get(i);
        }

        // When every column is a key, the update only finds the row: the first key is set to itself.
        if (assignments.length() == 0 && this.keyNames.length > 0) {
            assignments.append(this.dialect.getQuoter().quote(this.keyNames[0])).append("=").append(this.dialect.getQuoter().quote(this.keyNames[0]));
        }

        // Example: columns id (key) and name give SET name=? WHERE id=? and (id,name) VALUES
        // (?,?), with each name quoted as the dialect quotes it.
        this.updateClause = " SET " + assignments.toString() + " WHERE " + condition;
        this.insertClause = "(" + columnList.toString() + ") VALUES (" + placeholders.toString() + ")";
    }

    /**
     * Runs on the main connection, so it follows that connection's current auto-commit setting.
     */
    public void executeSql(String sql) throws SQLException {
        PreparedStatement statement = this.connection.prepareStatement(sql);
        statement.execute();
    }

    /**
     * Undoes the open transaction and restores auto-commit; any error is ignored.
     */
    public void rollback() {
        try {
            this.connection.rollback();
            this.connection.setAutoCommit(true);
        } catch (Exception e) {
        }

    }

    /**
     * Loads every key already in the target, then reads each staging row and batches it as an
     * UPDATE when its key is known, or as an INSERT when it is not. Nothing is committed here;
     * complete() commits. The key set is not updated inside the loop, so two staging rows with the
     * same new key both go to the insert batch.
     */
    public void mergeWithoutUpsert() throws Exception {
        Connection readConnection = null;
        this.pendingRows = 0L;

        try {
            this.logger.log("Batch processor: Executing merge without upsert", 1);
            this.insertSql = "INSERT INTO " + this.dialect.getQuoter().quote(this.targetTable) + this.insertClause;
            this.updateSql = "UPDATE " + this.dialect.getQuoter().quote(this.targetTable) + this.updateClause;
            Hashtable<String, String> existingKeys = new Hashtable<>();
            StringBuilder keyColumns = new StringBuilder();

            for(int i = 0; i < this.keyNames.length; ++i) {
                if (keyColumns.length() > 0) {
                    keyColumns.append(",");
                }

                keyColumns.append(this.dialect.getQuoter().quote(this.keyNames[i]));
            }

            String sql = "SELECT " + keyColumns + " FROM " + this.dialect.getQuoter().quote(this.targetTable);
            PreparedStatement selectKeys = this.connection.prepareStatement(sql);
            // The SELECT lists only the key columns, in key order, so column i+1 holds key i.
            this.resultSet = selectKeys.executeQuery();

            while(this.resultSet.next()) {
                StringBuilder key = new StringBuilder();

                // Each key part is prefixed by its length, so ("1","23") and ("12","3")
                // give different keys.
                for(int i = 0; i < this.keyIndexes.length; ++i) {
                    String part = this.resultSet.getString(i + 1);
                    key.append(part == null ? -1 : part.length()).append(':').append(part);
                }

                // Only the keys matter; the table serves as a set.
                existingKeys.put(key.toString(), "");
            }

            closeQuietly(this.resultSet);
            selectKeys.close();
            sql = "SELECT * FROM " + this.dialect.getQuoter().quote(this.tempTable);
            // Staging rows are read over a second connection, keeping this result set apart from
            // the connection that runs the insert and update batches.
            readConnection = this.dialect.openConnection(this.dataSource);
            PreparedStatement selectTemp = readConnection.prepareStatement(sql);
            Object current = null;
            this.resultSet = selectTemp.executeQuery();
            PreparedStatement insertStatement = this.connection.prepareStatement(this.insertSql);
            PreparedStatement updateStatement = this.connection.prepareStatement(this.updateSql);

            long updateCount = 0L;
            long insertCount = 0L;

            while(this.resultSet.next()) {
                StringBuilder key = new StringBuilder();
                Object[] keyValues = new Object[this.keyIndexes.length];

                for(int i = 0; i < this.keyIndexes.length; ++i) {
                    // SELECT * keeps column order, so each key sits at its column position plus
                    // one.
                    String part = this.resultSet.getString(this.keyIndexes[i] + 1);
                    key.append(part == null ? -1 : part.length()).append(':').append(part);
                    keyValues[i] = this.resultSet.getObject(this.keyIndexes[i] + 1);
                }

                boolean isNew = !existingKeys.containsKey(key.toString());
                PreparedStatement target = isNew ? insertStatement : updateStatement;
                this.bindValues(null, target, isNew, keyValues);
                target.addBatch();
                long lastCount = -1L;

                long count;
                if (isNew) {
                    ++insertCount;
                    count = insertCount;
                } else {
                    ++updateCount;
                    count = updateCount;
                }

                // Each statement flushes on its own count, so inserts and updates batch
                // independently. With batchSize 100, the 100th insert flushes the inserts whatever
                // the update count is.
                if (count % this.batchSize == 0L) {
                    target.executeBatch();
                    target.clearBatch();
                }
            }

            closeQuietly(this.resultSet);
            // Sends what is left of each batch; a count that is an exact multiple was already
            // flushed in the loop, and a count of zero skips the call.
            if (insertCount % this.batchSize != 0L) {
                insertStatement.executeBatch();
            }

            if (updateCount % this.batchSize != 0L) {
                updateStatement.executeBatch();
            }

            insertStatement.close();
            updateStatement.close();
            selectTemp.close();
        } finally {
            // The read connection is closed even on failure; the main connection is left for
            // complete() to close.
            if (readConnection != null) {
                readConnection.close();
            }

        }

    }
}
