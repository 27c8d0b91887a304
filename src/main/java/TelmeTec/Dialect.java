package TelmeTec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

/**
 * The SQL flavour of a cache database: its JDBC driver, identifier quoting, column types and merge
 * (upsert) statement.
 */
class Dialect
{

	/** The SQLite database that the schema is mirrored to. */
	public static final Dialect SQLITE = new Dialect(DbType.SQLite, "org.sqlite.JDBC");

	private DbType type;

	private String driverClass;

	Dialect(DbType type, String driverClass)
	{
		this.type = type;
		this.driverClass = driverClass;
	}

	/**
	 * Returns the dialect of a known JDBC driver class, or null when the driver is unknown.
	 */
	public static Dialect fromDriver(String driverClass)
	{

		String d = driverClass.toLowerCase();

		if (d.startsWith("org.apache.derby."))
			return new Dialect(DbType.Derby, driverClass);
		else if (d.equals("org.sqlite.jdbc"))
			return new Dialect(DbType.SQLite, driverClass);
		else if (d.equals("org.postgresql.driver"))
			return new Dialect(DbType.PostgreSQL, driverClass);
		else if (d.equals("org.mariadb.jdbc.driver") || d.startsWith("com.mysql."))
			return new Dialect(DbType.MySQL, driverClass);
		else if (d.startsWith("com.microsoft.sqlserver."))
			return new Dialect(DbType.SQLServer, driverClass);
		else if (d.startsWith("oracle.jdbc."))
			return new Dialect(DbType.Oracle, driverClass);

		return null;

	}

	public static Dialect create(DbType type)
	{
		return new Dialect(type, null);
	}

	public void setDriver(String driverClass)
	{
		this.driverClass = driverClass;
	}

	public String getDriverClass()
	{
		return driverClass;
	}

	public DbType getType()
	{
		return type;
	}

	public String getName()
	{

		switch (type)
		{
			case SQLite: return DatabaseTypes.SQLITE;
			case MySQL: return DatabaseTypes.MYSQL;
			case SQLServer: return DatabaseTypes.SQL_SERVER;
			case Oracle: return DatabaseTypes.ORACLE;
			case PostgreSQL: return DatabaseTypes.POSTGRES;
			default: return type.name();
		}

	}

	/**
	 * Loads the driver class, if one is set, and opens a connection to the given URL.
	 */
	public Connection connect(String url) throws SQLException
	{

		try
		{
			if (driverClass != null && driverClass.length() > 0)
				Class.forName(driverClass);
		}
		catch (ClassNotFoundException e)
		{
			throw new SQLException("The JDBC driver " + driverClass + " was not found.", e);
		}

		return DriverManager.getConnection(url);

	}

	public Connection openConnection(String url) throws SQLException
	{
		return connect(url);
	}

	public Dialect getIdentifierQuoter()
	{
		return this;
	}

	public Dialect getQuoter()
	{
		return this;
	}

	/**
	 * Quotes an identifier. PostgreSQL folds unquoted names to lower case and Derby and Oracle to
	 * upper case, so their quoted names are folded too and quoted and unquoted references meet.
	 */
	public String quote(String name)
	{

		switch (type)
		{
			case MySQL: return "`" + name.replace("`", "``") + "`";
			case SQLServer: return "[" + name.replace("]", "]]") + "]";
			case PostgreSQL: return "\"" + name.toLowerCase().replace("\"", "\"\"") + "\"";
			case Derby: case Oracle: return "\"" + name.toUpperCase().replace("\"", "\"\"") + "\"";
			default: return "\"" + name.replace("\"", "\"\"") + "\"";
		}

	}

	public String toSql(GraphQuery query)
	{
		return translate(query);
	}

	/**
	 * Turns a bracket-quoted query into this dialect's quoting. Text in string literals stays as it
	 * is, and the alias after AS is quoted, since Derby reserves names such as Count, Max and Min.
	 */
	public String translate(GraphQuery query)
	{
		return translate(query.getSql());
	}

	public String translate(String sql)
	{

		StringBuilder sb = new StringBuilder();
		boolean alias = false;
		int i = 0;

		while (i < sql.length())
		{
			char c = sql.charAt(i);

			if (c == '\'')
			{
				int end = i + 1;

				while (end < sql.length() && (sql.charAt(end) != '\'' || (end + 1 < sql.length() && sql.charAt(end + 1) == '\'')))
					end += sql.charAt(end) == '\'' ? 2 : 1;

				end = Math.min(end + 1, sql.length());
				sb.append(sql, i, end);
				i = end;
				alias = false;
			}
			else if (c == '[')
			{
				int end = sql.indexOf(']', i);

				if (end < 0)
					end = sql.length();

				sb.append(quote(sql.substring(i + 1, end)));
				i = end + 1;
				alias = false;
			}
			else if (Character.isLetter(c) || c == '_')
			{
				int end = i;

				while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'))
					end++;

				String word = sql.substring(i, end);
				sb.append(alias ? quote(word) : word);
				alias = word.equalsIgnoreCase("AS");
				i = end;
			}
			else
			{
				sb.append(c);

				if (!Character.isWhitespace(c))
					alias = false;

				i++;
			}
		}

		return sb.toString();

	}

	public String stringType(int length)
	{

		switch (type)
		{
			case SQLServer: return "NVARCHAR(" + length + ")";
			case Oracle: return "VARCHAR2(" + length + ")";
			default: return "VARCHAR(" + length + ")";
		}

	}

	public String dateTimeType()
	{

		switch (type)
		{
			case MySQL: case SQLServer: return "DATETIME";
			default: return "TIMESTAMP";
		}

	}

	public String textType()
	{

		switch (type)
		{
			case Derby: case Oracle: return "CLOB";
			case SQLServer: return "NVARCHAR(MAX)";
			case Generic: return "VARCHAR(4000)";
			default: return "TEXT";
		}

	}

	/**
	 * Returns the column type for a <tt>java.sql.Types</tt> value; strings get the given length.
	 */
	public String columnType(int sqlType, int length, int precision, int scale)
	{

		switch (sqlType)
		{
			case java.sql.Types.TINYINT: case java.sql.Types.SMALLINT: case java.sql.Types.INTEGER:
				return type == DbType.Oracle ? "NUMBER(10)" : "INTEGER";
			case java.sql.Types.BIGINT:
				return type == DbType.Oracle ? "NUMBER(19)" : "BIGINT";
			case java.sql.Types.BIT: case java.sql.Types.BOOLEAN:
				return type == DbType.SQLServer ? "BIT" : type == DbType.Oracle ? "NUMBER(1)" : "BOOLEAN";
			case java.sql.Types.REAL: case java.sql.Types.FLOAT: case java.sql.Types.DOUBLE:
				return type == DbType.PostgreSQL ? "DOUBLE PRECISION" : type == DbType.SQLServer ? "FLOAT" : type == DbType.Oracle ? "BINARY_DOUBLE" : "DOUBLE";
			case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC:
				return precision > 0 ? "DECIMAL(" + Math.min(precision, 31) + "," + Math.max(0, Math.min(scale, Math.min(precision, 31))) + ")" : "DECIMAL(31,8)";
			case java.sql.Types.DATE:
				return "DATE";
			case java.sql.Types.TIME:
				return type == DbType.Oracle ? "TIMESTAMP" : "TIME";
			case java.sql.Types.TIMESTAMP: case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
				return dateTimeType();
			case java.sql.Types.BINARY: case java.sql.Types.VARBINARY: case java.sql.Types.LONGVARBINARY: case java.sql.Types.BLOB:
				return type == DbType.PostgreSQL ? "BYTEA" : type == DbType.MySQL ? "LONGBLOB" : type == DbType.SQLServer ? "VARBINARY(MAX)" : "BLOB";
			default:
				return stringType(length);
		}

	}

	/**
	 * The lowest server version (major.minor) whose upsert statement buildMergeQuery writes, or null
	 * when rows are merged by comparing keys in Java.
	 */
	public String getMergeMinVersion()
	{

		switch (type)
		{
			case Derby: return "10.11";
			case SQLite: return "3.24";
			case PostgreSQL: return "9.5";
			case MySQL: return "5.0";
			case SQLServer: return "10.0";
			default: return null;
		}

	}

	/**
	 * Builds the statement that merges the rows of target plus "_TEMP" into target, matching rows on
	 * the key columns.
	 */
	public String buildMergeQuery(String target, List<String> columns, int[] keyIndexes)
	{

		if (getMergeMinVersion() == null || keyIndexes.length == 0)
			return null;

		String t = quote(target);
		String s = quote(target + BatchProcessor.TEMP_SUFFIX);
		StringBuilder cols = new StringBuilder();
		StringBuilder srcCols = new StringBuilder();
		StringBuilder keys = new StringBuilder();
		StringBuilder on = new StringBuilder();
		StringBuilder set = new StringBuilder();

		for (int i = 0; i < columns.size(); i++)
		{
			String c = quote(columns.get(i));
			boolean isKey = false;

			for (int k : keyIndexes)
				isKey |= (k == i);

			cols.append(cols.length() > 0 ? "," : "").append(c);
			srcCols.append(srcCols.length() > 0 ? "," : "").append("S.").append(c);

			if (isKey)
			{
				keys.append(keys.length() > 0 ? "," : "").append(c);
				on.append(on.length() > 0 ? " AND " : "").append("T.").append(c).append("=S.").append(c);
			}
			else if (type == DbType.MySQL)
				set.append(set.length() > 0 ? "," : "").append(c).append("=VALUES(").append(c).append(")");
			else if (type == DbType.SQLite || type == DbType.PostgreSQL)
				set.append(set.length() > 0 ? "," : "").append(c).append("=excluded.").append(c);
			else
				set.append(set.length() > 0 ? "," : "").append(c).append("=S.").append(c);
		}

		switch (type)
		{
			case MySQL:
				return "INSERT INTO " + t + " (" + cols + ") SELECT " + cols + " FROM " + s
						+ " ON DUPLICATE KEY UPDATE " + (set.length() > 0 ? set.toString() : quote(columns.get(keyIndexes[0])) + "=" + quote(columns.get(keyIndexes[0])));
			case SQLite: case PostgreSQL:
				return "INSERT INTO " + t + " (" + cols + ") SELECT " + cols + " FROM " + s + (type == DbType.SQLite ? " WHERE true" : "")
						+ " ON CONFLICT (" + keys + ") DO " + (set.length() > 0 ? "UPDATE SET " + set : "NOTHING");
			default:
				return "MERGE INTO " + t + " T USING " + s + " S ON (" + on + ")"
						+ (set.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + set : "")
						+ " WHEN NOT MATCHED THEN INSERT (" + cols + ") VALUES (" + srcCols + ")" + (type == DbType.SQLServer ? ";" : "");
		}

	}

}
