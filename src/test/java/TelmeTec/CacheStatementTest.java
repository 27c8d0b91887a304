package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CACHE statement sent by MariaDB Connector/J to the remoting daemon (behind the licence check)
 * over the OData stand-in, copying into each kind of cache database; then the rules of the dialects
 * and of the wildcard expansion.
 */
class CacheStatementTest {
	/** JDBC URLs of the servers .ci/run starts */
	static final String MARIADB = System.getenv("CACHE_MARIADB_URL"), POSTGRESQL = System.getenv("CACHE_POSTGRESQL_URL");
	@TempDir
	Path dir;
	private ODataStandIn service;
	private RemotingDaemon daemon;
	private int port;

	@BeforeEach
	void start() throws Exception {
		service = ODataStandIn.start(0, "stubs/odata-data.json");
		port = DaemonHarness.freePort();
		String source = "Url=http://127.0.0.1:" + service.getPort() + "/odata/;UseIdUrl=false;";
		Path config = Files.writeString(dir.resolve("daemon.ini"), "[databases]\nderby = " + source + "CacheLocation=" + dir.resolve("derby")
				+ "\nsqlite = " + source + "CacheDriver=org.sqlite.JDBC;CacheConnection=jdbc:sqlite:" + dir.resolve("cache.db")
				+ "\nmariadb = " + source + "CacheDriver=org.mariadb.jdbc.Driver;CacheDbType=MySQL;CacheConnection='" + MARIADB
				+ "'\npostgresql = " + source + "CacheDriver=org.postgresql.Driver;CacheDbType=PostgreSQL;CacheConnection='" + POSTGRESQL
				+ "'\nnodriver = " + source + "CacheDriver=org.nowhere.Driver;CacheConnection=jdbc:nowhere:cache"
				+ "\nwrongurl = " + source + "CacheDriver=org.sqlite.JDBC;CacheConnection=jdbc:nowhere:cache"
				+ "\nwrongtype = " + source + "CacheDbType=Sybase\n[users]\nalice = secret\n");
		daemon = DaemonHarness.serve("-config", "" + config, "-port", "" + port);
	}

	@AfterEach
	void stop() throws Exception {
		daemon.stop();
		service.stop();
	}

	private Connection client(String database) throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/" + database, "alice", "secret");
	}

	/** the rows, each value as text: numbers without trailing zeros, booleans as 1 or 0 */
	private static List<String> rows(Statement st, String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
					Object v = rs.getObject(c);
					row.append(c > 1 ? "|" : "").append(v instanceof Boolean ? ((Boolean) v ? "1" : "0")
							: v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : v);
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/**
	 * Every form of CACHE through the daemon into the cache database, read back there; a changed
	 * source row is updated by key; then the dialect's merge statement runs on the same database.
	 */
	private void cachesEveryForm(String database, Connection cache, DbType type) throws Exception {
		try (Connection c = client(database); Statement st = c.createStatement(); Statement cs = cache.createStatement()) {
			assertEquals(5, st.executeUpdate("CACHE [PeopleCache] SELECT ID, Name, Salary FROM People"));
			String people = "SELECT ID, Name, Salary FROM People ORDER BY ID";
			assertEquals(rows(st, people), rows(cs, people.replace("People", "PeopleCache")));
			assertEquals("1|Ann Smith|5200.5", rows(cs, people.replace("People", "PeopleCache")).get(0));

			assertEquals(3, st.executeUpdate("CACHE SELECT * FROM Products"));
			String products = "SELECT Code, Title, Stock, Price, Discontinued FROM Products ORDER BY Code";
			assertEquals(rows(st, products), rows(cs, products));
			assertEquals(1, st.executeUpdate("UPDATE Products SET Stock = 77 WHERE Code = 'A-100'"));
			assertEquals(3, st.executeUpdate("CACHE SELECT * FROM Products"));
			assertEquals(rows(st, products), rows(cs, products));
			assertEquals("A-100|Desk Lamp|77|19.99|0", rows(cs, products).get(0));

			assertEquals(5, st.executeUpdate("CACHE [PeopleCache] ALTER SCHEMA SELECT ID, Name, Active FROM People"));
			assertEquals(rows(st, "SELECT ID, Active FROM People ORDER BY ID"), rows(cs, "SELECT ID, Active FROM PeopleCache ORDER BY ID"));

			assertEquals(0, st.executeUpdate("CACHE [PeopleShape] SCHEMA ONLY SELECT ID, Name FROM People"));
			assertEquals(List.of(), rows(cs, "SELECT ID, Name FROM PeopleShape"));

			assertEquals(5, st.executeUpdate("CACHE TEMP [PeopleTemp] SELECT ID, Name FROM People WHERE ID > 0"));
			assertEquals(rows(st, "SELECT ID, Name FROM People ORDER BY ID"), rows(cs, "SELECT ID, Name FROM PeopleTemp ORDER BY ID"));

			Dialect d = Dialect.create(type);
			for (String t : new String[] { "Acc", "Acc_TEMP" }) {
				cs.execute("CREATE TABLE " + d.quote(t) + " (" + d.quote("Id") + " INTEGER PRIMARY KEY, " + d.quote("Name") + " VARCHAR(20))");
			}
			cs.execute("INSERT INTO " + d.quote("Acc") + " VALUES (1, 'a'), (2, 'b')");
			cs.execute("INSERT INTO " + d.quote("Acc_TEMP") + " VALUES (2, 'B'), (3, 'c')");
			cs.execute(d.buildMergeQuery("Acc", List.of("Id", "Name"), new int[] { 0 }));
			assertEquals(List.of("1|a", "2|B", "3|c"), rows(cs, "SELECT * FROM " + d.quote("Acc") + " ORDER BY 1"));
		}
	}

	/** drops the tables a former run left in a server's database */
	private static Connection server(String url) throws SQLException {
		assumeTrue(url != null, "the server's URL is set by .ci/run");
		Connection cache = DriverManager.getConnection(url);
		try (Statement st = cache.createStatement()) {
			for (String t : new String[] { "PeopleCache", "Products", "PeopleShape", "PeopleTemp", "Acc", "Acc_TEMP" })
				st.execute("DROP TABLE IF EXISTS " + t);
		}
		return cache;
	}

	@Test
	void cachesIntoDerbyByDefault() throws Exception {
		try (Connection cache = DriverManager.getConnection("jdbc:derby:" + dir.resolve("derby") + ";create=true")) {
			cachesEveryForm("derby", cache, DbType.Derby);
		}
		try {
			DriverManager.getConnection("jdbc:derby:" + dir.resolve("derby") + ";shutdown=true");
		} catch (SQLException down) {
			// Derby reports a shut-down database this way; its files can then be deleted
		}
	}

	@Test
	void cachesIntoSqlite() throws Exception {
		try (Connection cache = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("cache.db"))) {
			cachesEveryForm("sqlite", cache, DbType.SQLite);
		}
	}

	@Test
	void cachesIntoMariaDb() throws Exception {
		try (Connection cache = server(MARIADB)) {
			cachesEveryForm("mariadb", cache, DbType.MySQL);
		}
	}

	@Test
	void cachesIntoPostgreSql() throws Exception {
		try (Connection cache = server(POSTGRESQL)) {
			cachesEveryForm("postgresql", cache, DbType.PostgreSQL);
		}
	}

	@Test
	void cacheDatabaseErrorsReachTheClient() throws Exception {
		String[][] cases = { { "nodriver", "The JDBC driver org.nowhere.Driver was not found." }, { "wrongurl", "No suitable driver found for jdbc:nowhere:cache" },
				{ "wrongtype", "The value for Cache DB Type was not recognized: [Sybase]. Possible values are 'MySQL', 'SQLServer', 'Derby', 'Oracle', 'PostgreSQL', and 'Generic'." } };
		for (String[] c : cases) {
			SQLException e = assertThrows(SQLException.class, () -> {
				try (Connection conn = client(c[0])) {
					conn.createStatement().executeUpdate("CACHE [PeopleCache] SELECT ID, Name FROM People");
				}
			});
			assertTrue(e.getMessage().contains(c[1]), e.getMessage());
		}
	}

	/** sys_tablecolumns counting its calls: an Id column for every table */
	public static class CountedColumns implements ConnectorProvider {
		static int calls;

		@Override
		public void execute(ConnectorContext ctx) throws Exception {
			calls++;
			ctx.put("TableName", ctx.getInput("tablename"));
			ctx.put("ColumnName", "Id");
			ctx.put("DataType", "int");
			ctx.flush();
		}
	}

	@Test
	void columnLookupIsServedFromTheSchemaCacheUntilItExpires() throws Exception {
		DefaultConnection conn = new DefaultConnection("Url=http://127.0.0.1:" + service.getPort() + "/odata/;Location=" + dir + ";SchemaCacheDuration=1");
		Config.connectorScripts.put(dir + "/sys_tablecolumns.rsb", CountedColumns.class.getName());
		conn.open();
		CountedColumns.calls = 0;
		conn.getColumns(null, null, "Accounts");
		conn.getColumns(null, null, "Accounts");
		assertEquals(1, CountedColumns.calls);
		Thread.sleep(1100);
		conn.getColumns(null, null, "Accounts");
		assertEquals(2, CountedColumns.calls);
	}

	@Test
	void quotesIdentifiersPerDialect() {
		String name = "Na\"m`e]";
		assertEquals("`Na\"m``e]`", Dialect.create(DbType.MySQL).quote(name));
		assertEquals("[Na\"m`e]]]", Dialect.create(DbType.SQLServer).quote(name));
		assertEquals("\"na\"\"m`e]\"", Dialect.create(DbType.PostgreSQL).quote(name));
		assertEquals("\"NA\"\"M`E]\"", Dialect.create(DbType.Derby).quote(name));
		assertEquals("\"NA\"\"M`E]\"", Dialect.create(DbType.Oracle).quote(name));
		assertEquals("\"Na\"\"m`e]\"", Dialect.create(DbType.SQLite).quote(name));
		assertEquals("SELECT \"ID\" AS \"N\" FROM \"PEOPLE\" WHERE x = '[a]'", Dialect.create(DbType.Derby).translate("SELECT [ID] AS n FROM [People] WHERE x = '[a]'"));
	}

	@Test
	void mapsColumnTypesPerDialect() {
		int[] types = { java.sql.Types.INTEGER, java.sql.Types.BIGINT, java.sql.Types.BOOLEAN, java.sql.Types.DOUBLE, java.sql.Types.DECIMAL,
				java.sql.Types.TIMESTAMP, java.sql.Types.TIME, java.sql.Types.VARBINARY, java.sql.Types.VARCHAR };
		String[][] expected = {
				{ "MySQL", "INTEGER BIGINT BOOLEAN DOUBLE DECIMAL(31,4) DATETIME TIME LONGBLOB VARCHAR(40)" },
				{ "SQLServer", "INTEGER BIGINT BIT FLOAT DECIMAL(31,4) DATETIME TIME VARBINARY(MAX) NVARCHAR(40)" },
				{ "Oracle", "NUMBER(10) NUMBER(19) NUMBER(1) BINARY_DOUBLE DECIMAL(31,4) TIMESTAMP TIMESTAMP BLOB VARCHAR2(40)" },
				{ "PostgreSQL", "INTEGER BIGINT BOOLEAN DOUBLE PRECISION DECIMAL(31,4) TIMESTAMP TIME BYTEA VARCHAR(40)" },
				{ "Derby", "INTEGER BIGINT BOOLEAN DOUBLE DECIMAL(31,4) TIMESTAMP TIME BLOB VARCHAR(40)" },
				{ "SQLite", "INTEGER BIGINT BOOLEAN DOUBLE DECIMAL(31,4) TIMESTAMP TIME BLOB VARCHAR(40)" } };
		for (String[] e : expected) {
			Dialect d = Dialect.create(DbType.valueOf(e[0]));
			StringBuilder sb = new StringBuilder();
			for (int t : types)
				sb.append(sb.length() > 0 ? " " : "").append(d.columnType(t, 40, 38, 4));
			assertEquals(e[1], sb.toString(), e[0]);
		}
		assertEquals("DECIMAL(31,8)", Dialect.create(DbType.MySQL).columnType(java.sql.Types.DECIMAL, 40, 0, 0));
		assertEquals("DECIMAL(10,2)", Dialect.create(DbType.MySQL).columnType(java.sql.Types.NUMERIC, 40, 10, 2));
	}

	@Test
	void writesTheMergePerDialect() {
		List<String> cols = List.of("Id", "Name");
		int[] key = { 0 };
		assertEquals("INSERT INTO `Acc` (`Id`,`Name`) SELECT `Id`,`Name` FROM `Acc_TEMP` ON DUPLICATE KEY UPDATE `Name`=VALUES(`Name`)",
				Dialect.create(DbType.MySQL).buildMergeQuery("Acc", cols, key));
		assertEquals("INSERT INTO \"Acc\" (\"Id\",\"Name\") SELECT \"Id\",\"Name\" FROM \"Acc_TEMP\" WHERE true ON CONFLICT (\"Id\") DO UPDATE SET \"Name\"=excluded.\"Name\"",
				Dialect.create(DbType.SQLite).buildMergeQuery("Acc", cols, key));
		assertEquals("INSERT INTO \"acc\" (\"id\") SELECT \"id\" FROM \"acc_temp\" ON CONFLICT (\"id\") DO NOTHING",
				Dialect.create(DbType.PostgreSQL).buildMergeQuery("Acc", List.of("Id"), key));
		assertEquals("MERGE INTO [Acc] T USING [Acc_TEMP] S ON (T.[Id]=S.[Id]) WHEN MATCHED THEN UPDATE SET [Name]=S.[Name] WHEN NOT MATCHED THEN INSERT ([Id],[Name]) VALUES (S.[Id],S.[Name]);",
				Dialect.create(DbType.SQLServer).buildMergeQuery("Acc", cols, key));
		assertEquals("MERGE INTO \"ACC\" T USING \"ACC_TEMP\" S ON (T.\"ID\"=S.\"ID\") WHEN MATCHED THEN UPDATE SET \"NAME\"=S.\"NAME\" WHEN NOT MATCHED THEN INSERT (\"ID\",\"NAME\") VALUES (S.\"ID\",S.\"NAME\")",
				Dialect.create(DbType.Derby).buildMergeQuery("Acc", cols, key));
		assertNull(Dialect.create(DbType.Generic).buildMergeQuery("Acc", cols, key));
		assertNull(Dialect.create(DbType.MySQL).buildMergeQuery("Acc", cols, new int[0]));
	}

	@Test
	void wildcardTakesTheResultColumnsInItsPlace() throws Exception {
		ColumnInfo[] result = { new ColumnInfo("Code", java.sql.Types.VARCHAR, 10), new ColumnInfo("Title", java.sql.Types.VARCHAR, 10),
				new ColumnInfo("Stock", java.sql.Types.INTEGER, 4), new ColumnInfo("Code", java.sql.Types.VARCHAR, 10) };
		ColumnSource all = (ColumnSource) SqlText.of("SELECT * FROM [Products]").getStatement();
		all.expandWildcard(java.util.Arrays.copyOf(result, 3));
		assertArrayEquals(new String[] { "Code", "Title", "Stock" }, all.getSelectList());
		ColumnSource around = (ColumnSource) SqlText.of("SELECT [Code], *, [Code] FROM [Products]").getStatement();
		around.expandWildcard(new ColumnInfo[] { result[0], result[0], result[1], result[2], result[3] });
		assertArrayEquals(new String[] { "Code", "Code", "Title", "Stock", "Code" }, around.getSelectList());
		ColumnSource none = (ColumnSource) SqlText.of("SELECT [Code] FROM [Products]").getStatement();
		none.expandWildcard(result);
		assertArrayEquals(new String[] { "Code" }, none.getSelectList());
	}
}
