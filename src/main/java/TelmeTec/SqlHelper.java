package TelmeTec;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Statements on a <tt>SqlConnection</tt>.
 */
class SqlHelper
{

	public static SqlConnection open(String driverClass, String url, CacheOptions options) throws Exception
	{

		Dialect dialect = Dialect.fromDriver(driverClass);

		if (dialect == null)
		{
			dialect = Dialect.create(DbType.Generic);
			dialect.setDriver(driverClass);
		}

		return new SqlConnection(dialect.connect(url), dialect, options);

	}

	/**
	 * Looks the table up in the database metadata, as given and in upper and lower case.
	 */
	public static boolean tableExists(SqlConnection connection, String tableName) throws SQLException
	{

		DatabaseMetaData md = connection.connection.getMetaData();

		for (String name : new String[] { tableName, tableName.toUpperCase(), tableName.toLowerCase() })
		{
			try (ResultSet rs = md.getTables(null, null, name, null))
			{
				if (rs.next())
					return true;
			}
		}

		return false;

	}

	public static void execute(SqlConnection connection, String sql) throws SQLException
	{
		connection.execute(sql, true);
	}

	public static void executeWithParams(SqlConnection connection, String sql, Vector<Object> params) throws SQLException
	{

		try (PreparedStatement statement = connection.connection.prepareStatement(sql))
		{
			for (int i = 0; i < params.size(); i++)
				statement.setObject(i + 1, params.get(i));

			statement.executeUpdate();
		}

	}

	/**
	 * Builds a SELECT of all columns of the table, filtered by the condition when there is one.
	 */
	public static String buildSelect(SqlConnection connection, String tableName, String condition)
	{
		return "SELECT * FROM " + connection.quote(tableName) + (condition == null || condition.length() == 0 ? "" : " WHERE " + condition);
	}

	public static void dropTable(SqlConnection connection, String tableName) throws SQLException
	{
		connection.execute("DROP TABLE " + connection.quote(tableName), true);
	}

}
