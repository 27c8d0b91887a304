package TelmeTec;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A JDBC connection with the quoting and types of its database, and the rows of the last query.
 */
class SqlConnection
{

	final Connection connection;

	final Dialect dialect;

	final CacheOptions options;

	private Statement statement = null;

	private ResultSet rows = null;

	SqlConnection(Connection connection, Dialect dialect, CacheOptions options)
	{
		this.connection = connection;
		this.dialect = dialect;
		this.options = options;
	}

	public String quote(String name)
	{
		return dialect.quote(name);
	}

	/**
	 * The column type of a value kind; "string" gives a string column of the given length.
	 */
	public String getColumnType(String kind, int length)
	{
		return kind.equalsIgnoreCase("string") ? dialect.stringType(length) : dialect.textType();
	}

	/**
	 * Runs a statement. A query keeps its rows for startReading; an update reads none.
	 */
	public void execute(String sql, boolean update) throws SQLException
	{

		resetMetadata();
		statement = connection.createStatement();

		if (options.getQueryTimeout() > 0)
			statement.setQueryTimeout(options.getQueryTimeout());

		if (update)
			statement.executeUpdate(sql);
		else
			statement.execute(sql);

	}

	public void startReading() throws SQLException
	{
		rows = statement.getResultSet();
	}

	public boolean next() throws SQLException
	{
		return rows != null && rows.next();
	}

	public int getColumnCount() throws SQLException
	{
		return rows.getMetaData().getColumnCount();
	}

	public Object getValue(int index) throws SQLException
	{
		return rows.getObject(index + 1);
	}

	public String getColumnName(int index) throws SQLException
	{
		return rows.getMetaData().getColumnName(index + 1);
	}

	/**
	 * Drops the rows and statement of the last query.
	 */
	public void resetMetadata() throws SQLException
	{

		if (rows != null)
			rows.close();

		if (statement != null)
			statement.close();

		rows = null;
		statement = null;

	}

	public void close() throws SQLException
	{

		resetMetadata();
		connection.close();

	}

}
