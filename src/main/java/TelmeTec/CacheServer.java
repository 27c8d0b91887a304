package TelmeTec;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * One JDBC connection to a cache database. It creates and alters the cache tables from the columns
 * of a result, writes rows into them and runs queries on them.
 */
class CacheServer
{

	/** The connection that owns this cache database. */
	public AbstractConnection connection = null;

	/** The connection whose tables are replicated into this cache database. */
	public AbstractConnection sourceConnection = null;

	/** Set while a cache transaction or a bulk copy is open; commits are then left to its owner. */
	public boolean transactional = false;

	/** Set by the running CACHE ... ALTER SCHEMA statement: missing columns are added as with AlterSchema. */
	public boolean alterSchema = false;

	/** The bulk copy of the running CACHE statement. */
	public BatchProcessor batchProcessor = null;

	/** Where the bulk copy logs to. */
	public DataConnection logger = null;

	private String driverClass;

	private String url;

	private Dialect dialect;

	private CacheOptions options;

	private Connection conn = null;

	private boolean synchronizedSchema = false;

	/** Tables of TEMP caches, dropped when the database is closed. */
	private List<String> tempTables = new ArrayList<String>();

	private ColumnInfo[] columns;

	private int[] lengths;

	private List<Integer> keys = new ArrayList<Integer>();

	private PreparedStatement insertStatement = null;

	private PreparedStatement updateStatement = null;

	private boolean append = false;

	private int affectedRows = 0;

	private int writtenRows = 0;

	public CacheServer(String driverClass, String url)
	{
		this(driverClass, url, DbType.Generic, new CacheOptions());
	}

	public CacheServer(String driverClass, String url, DbType type, CacheOptions options)
	{

		this.driverClass = driverClass;
		this.url = url;
		this.options = options;

		// An explicit cache database type wins; otherwise it follows from the driver.
		if (type != null && type != DbType.Generic)
			dialect = new Dialect(type, driverClass);
		else
			dialect = Dialect.fromDriver(driverClass);

		if (dialect == null)
		{
			dialect = Dialect.create(DbType.Generic);
			dialect.setDriver(driverClass);
		}

	}

	public void open() throws Exception
	{

		if (conn == null || conn.isClosed())
			conn = dialect.connect(url);

	}

	public Connection getConnection() throws Exception
	{

		open();
		return conn;

	}

	/**
	 * Drops the tables of TEMP caches and closes the connection.
	 */
	public void close() throws Exception
	{

		if (conn == null)
			return;

		try
		{
			closeStatements();

			for (String table : tempTables)
				execute("DROP TABLE " + dialect.quote(table));

			tempTables.clear();
		}
		finally
		{
			conn.close();
			conn = null;
		}

	}

	public void disconnect() throws Exception
	{
		close();
	}

	public CacheOptions getOptions()
	{
		return options;
	}

	public void setOptions(CacheOptions options)
	{
		this.options = options;
	}

	public CacheOptions getSettings()
	{
		return options;
	}

	public CacheServer getDriver()
	{
		return this;
	}

	public CacheServer getConfiguration()
	{
		return this;
	}

	public Dialect getDialect()
	{
		return dialect;
	}

	public String quoteIdentifier(String name)
	{
		return dialect.quote(name);
	}

	public String getConnectionString()
	{
		return url;
	}

	public String getProviderName()
	{
		return driverClass;
	}

	public String getDataSourceName()
	{
		return url;
	}

	public String getSchemaName()
	{

		try
		{
			return conn == null ? null : conn.getSchema();
		}
		catch (Exception e)
		{
			return null;
		}

	}

	/**
	 * Looks the table up in the database metadata, as given and in upper and lower case, in the
	 * connection's own catalog (MariaDB lists every database's tables without one).
	 */
	public boolean tableExists(String tableName) throws Exception
	{

		open();
		DatabaseMetaData md = conn.getMetaData();

		for (String name : new String[] { tableName, tableName.toUpperCase(), tableName.toLowerCase() })
		{
			try (ResultSet rs = md.getTables(conn.getCatalog(), null, name, null))
			{
				if (rs.next())
					return true;
			}
		}

		return false;

	}

	public boolean hasTable(String tableName)
	{

		try
		{
			return tableExists(tableName);
		}
		catch (Exception e)
		{
			return false;
		}

	}

	/**
	 * Creates a table for the given columns, dropping an existing one first when asked to.
	 */
	public void createTable(String tableName, TableDescriptor table, ColumnInfo[] columns, boolean recreate) throws Exception
	{

		if (recreate && tableExists(tableName))
			execute("DROP TABLE " + dialect.quote(tableName));

		if (!tableExists(tableName))
			execute(buildCreate(tableName, columns, false));

	}

	/**
	 * Makes the cache table ready for the rows of a result: it is created when missing, and with
	 * AlterSchema the missing columns are added. Rows are then written in one transaction unless
	 * AutoCommit is set or a cache transaction is open.
	 */
	public void beginTable(String tableName, TableDescriptor table, ColumnInfo[] columns, boolean tempCache, boolean keepTypeInfo, Object reserved) throws Exception
	{

		open();
		closeStatements();
		this.columns = columns;
		this.lengths = new int[columns.length];
		this.keys.clear();

		for (int i = 0; i < columns.length; i++)
		{
			lengths[i] = columnLength(columns[i], keepTypeInfo);

			if (columns[i].isKey())
				keys.add(i);
		}

		if (!tableExists(tableName))
		{
			execute(buildCreate(tableName, columns, keepTypeInfo));

			if (tempCache)
				tempTables.add(tableName);
		}
		else if (options.isAlterSchema() || alterSchema)
		{
			addMissingColumns(tableName, keepTypeInfo);
		}

		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		StringBuilder set = new StringBuilder();
		StringBuilder where = new StringBuilder();

		for (int i = 0; i < columns.length; i++)
		{
			String name = dialect.quote(columns[i].getName());
			names.append(i > 0 ? "," : "").append(name);
			marks.append(i > 0 ? "," : "").append("?");

			if (keys.contains(i))
				where.append(where.length() > 0 ? " AND " : "").append(name).append("=?");
			else
				set.append(set.length() > 0 ? "," : "").append(name).append("=?");
		}

		insertStatement = conn.prepareStatement("INSERT INTO " + dialect.quote(tableName) + " (" + names + ") VALUES (" + marks + ")");

		// When every column is a key, the update only finds the row: the first key is set to itself.
		if (where.length() > 0 && set.length() == 0)
			set.append(dialect.quote(columns[keys.get(0)].getName())).append("=").append(dialect.quote(columns[keys.get(0)].getName()));

		if (where.length() > 0)
			updateStatement = conn.prepareStatement("UPDATE " + dialect.quote(tableName) + " SET " + set + " WHERE " + where);

		append = false;
		affectedRows = 0;
		writtenRows = 0;

		if (!transactional)
			conn.setAutoCommit(options.isAutoCommit());

	}

	public void beginAppend()
	{
		append = true;
	}

	/**
	 * Writes the current row: appended in append mode, otherwise it replaces the row with the same
	 * key, or is inserted.
	 */
	public void insertRow(RecordSet row) throws Exception
	{

		if (append)
			appendRow(row);
		else
			updateRow(row);

	}

	public void appendRow(RecordSet row) throws Exception
	{

		for (int i = 0; i < columns.length; i++)
			bind(insertStatement, i + 1, i, row);

		affectedRows = insertStatement.executeUpdate();
		rowWritten();

	}

	/**
	 * Updates the row with the key of the current row, or inserts it when there is none.
	 */
	public void updateRow(RecordSet row) throws Exception
	{

		if (updateStatement == null)
		{
			appendRow(row);
			return;
		}

		int position = 1;

		for (int i = 0; i < columns.length; i++)
		{
			if (!keys.contains(i))
				bind(updateStatement, position++, i, row);
		}

		for (int i : keys)
			bind(updateStatement, position++, i, row);

		affectedRows = updateStatement.executeUpdate();

		if (affectedRows == 0)
			appendRow(row);
		else
			rowWritten();

	}

	public int getAffectedRows()
	{
		return affectedRows;
	}

	/**
	 * Ends the rows of the current table, committing or rolling back unless the rows were committed
	 * as they were written or a cache transaction is open.
	 */
	public void endUpdate(boolean commit) throws Exception
	{

		closeStatements();

		if (conn == null || transactional || conn.getAutoCommit())
			return;

		if (commit)
			conn.commit();
		else
			conn.rollback();

		conn.setAutoCommit(true);

	}

	public void clearTable(String tableName) throws Exception
	{

		if (tableExists(tableName))
			execute("DELETE FROM " + dialect.quote(tableName));

	}

	/**
	 * Deletes the rows that match the criteria, a condition in bracket-quoted SQL.
	 */
	public void deleteRows(String tableName, String criteria) throws Exception
	{

		execute("DELETE FROM " + dialect.quote(tableName) + " WHERE " + dialect.translate(criteria));

	}

	/**
	 * Runs a query on the cache database and logs it at the given level. At most maxRows rows are
	 * read when maxRows is above zero.
	 */
	public ResultSet executeQuery(String sql, int maxRows, List<Object> params, int logLevel) throws Exception
	{

		open();
		log("Executing cache query: " + sql, logLevel);
		PreparedStatement statement = conn.prepareStatement(sql);

		if (maxRows > 0)
			statement.setMaxRows(maxRows);

		if (options.getQueryTimeout() > 0)
			statement.setQueryTimeout(options.getQueryTimeout());

		for (int i = 0; params != null && i < params.size(); i++)
			statement.setObject(i + 1, params.get(i));

		statement.closeOnCompletion();
		return statement.executeQuery();

	}

	public boolean isSynchronized()
	{
		return synchronizedSchema;
	}

	public void markSynchronized()
	{
		synchronizedSchema = true;
	}

	/**
	 * Writes the schema of a table or view to this database as an empty table with its columns,
	 * typed by their type names (SQLite takes any type name).
	 */
	public void syncTable(String catalog, String schema, String tableName, boolean isView, ColumnList2 columnList) throws Exception
	{

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < columnList.count(); i++)
			sb.append(i > 0 ? "," : "").append(dialect.quote(columnList.getName(i))).append(" ").append(columnList.getType(i));

		replaceTable(tableName, sb.toString());

	}

	/**
	 * Writes a stored procedure to this database as an empty table with a column for each parameter.
	 */
	public void syncProcedure(String catalog, String schema, String procedureName, ParamList params) throws Exception
	{

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < params.size(); i++)
			sb.append(i > 0 ? "," : "").append(dialect.quote(params.getName(i))).append(" ").append(dialect.stringType(2000));

		replaceTable(procedureName, sb.toString());

	}

	private void replaceTable(String tableName, String columnDefs) throws Exception
	{

		if (tableExists(tableName))
			execute("DROP TABLE " + dialect.quote(tableName));

		if (columnDefs.length() > 0)
			execute("CREATE TABLE " + dialect.quote(tableName) + " (" + columnDefs + ")");

	}

	private String buildCreate(String tableName, ColumnInfo[] columns, boolean keepTypeInfo)
	{

		StringBuilder sb = new StringBuilder();
		StringBuilder keyNames = new StringBuilder();

		for (int i = 0; i < columns.length; i++)
		{
			sb.append(i > 0 ? "," : "").append(columnDef(columns[i], keepTypeInfo));

			if (columns[i].isKey())
				keyNames.append(keyNames.length() > 0 ? "," : "").append(dialect.quote(columns[i].getName()));
		}

		if (options.isEnforcePrimaryKeys() && keyNames.length() > 0)
			sb.append(", PRIMARY KEY (").append(keyNames).append(")");

		return "CREATE TABLE " + dialect.quote(tableName) + " (" + sb + ")";

	}

	private String columnDef(ColumnInfo column, boolean keepTypeInfo)
	{

		return dialect.quote(column.getName()) + " " + dialect.columnType(column.getType(), columnLength(column, keepTypeInfo),
				keepTypeInfo ? column.getPrecision() : 0, keepTypeInfo ? column.getScale() : 0)
				+ (column.isKey() && options.isEnforcePrimaryKeys() ? " NOT NULL" : "");

	}

	/**
	 * The length of a string column: the source size when types are kept or for keys, else 2000.
	 */
	private int columnLength(ColumnInfo column, boolean keepTypeInfo)
	{

		int size = column.getSize();

		// a MySQL (InnoDB) key holds at most 3072 bytes: 768 characters of utf8mb4
		if (size > 0 && size <= 4000 && (keepTypeInfo || column.isKey()))
			return column.isKey() && dialect.getType() == DbType.MySQL ? Math.min(size, 768) : size;

		return column.isKey() ? 255 : 2000;

	}

	private void addMissingColumns(String tableName, boolean keepTypeInfo) throws Exception
	{

		List<String> existing = new ArrayList<String>();
		DatabaseMetaData md = conn.getMetaData();

		for (String name : new String[] { tableName, tableName.toUpperCase(), tableName.toLowerCase() })
		{
			try (ResultSet rs = md.getColumns(conn.getCatalog(), null, name, null))
			{
				while (rs.next())
					existing.add(rs.getString("COLUMN_NAME").toLowerCase());
			}

			if (existing.size() > 0)
				break;
		}

		boolean bare = dialect.getType() == DbType.SQLServer || dialect.getType() == DbType.Oracle;

		for (ColumnInfo column : columns)
		{
			if (!existing.contains(column.getName().toLowerCase()))
				execute("ALTER TABLE " + dialect.quote(tableName) + (bare ? " ADD " : " ADD COLUMN ") + columnDef(column, keepTypeInfo));
		}

	}

	private void bind(PreparedStatement statement, int position, int column, RecordSet row) throws Exception
	{

		Object value = row.getValue(column);
		int type = columns[column].getType();

		if (value instanceof DateFormatter)
			value = new Timestamp(((DateFormatter)value).toDate().getTime());

		// With ReplaceInvalidDatesWithNull a date text that does not parse is stored as null.
		if (value instanceof String && options.isReplaceInvalidDatesWithNull()
				&& (type == java.sql.Types.DATE || type == java.sql.Types.TIMESTAMP))
		{
			try
			{
				value = new Timestamp(DateFormatter.parse((String)value).toDate().getTime());
			}
			catch (Exception e)
			{
				value = null;
			}
		}

		if (value instanceof String && options.isTruncating() && ((String)value).length() > lengths[column])
			value = ((String)value).substring(0, lengths[column]);

		if (value == null)
			statement.setNull(position, type);
		else
			statement.setObject(position, value);

	}

	private void rowWritten() throws Exception
	{

		writtenRows++;
		int size = options.getTransactionSize();

		if (size > 0 && writtenRows % size == 0 && !transactional && !conn.getAutoCommit())
			conn.commit();

	}

	private void closeStatements() throws Exception
	{

		if (insertStatement != null)
			insertStatement.close();

		if (updateStatement != null)
			updateStatement.close();

		insertStatement = null;
		updateStatement = null;

	}

	private void execute(String sql) throws Exception
	{

		open();
		log("Executing cache query: " + sql, 3);

		try (Statement statement = conn.createStatement())
		{
			statement.execute(sql);
		}

		if (!conn.getAutoCommit() && !transactional)
			conn.commit();

	}

	private void log(String message, int level)
	{

		if (connection != null)
			connection.logMessage(message, level);

	}

}
