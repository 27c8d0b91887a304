package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Replication of an OData stand-in table into the cache database (CACHE through ReplicationTask,
 * windows of the time column, the sync status table, GETDELETED) and SELECT ... INTO 'csv://'.
 * The jobs enter the daemon behind the licence check with MariaDB Connector/J; MariaDB and
 * PostgreSQL are the servers .ci/run starts (CACHE_MARIADB_URL, CACHE_POSTGRESQL_URL).
 */
class ReplicationTest {
	private static final String[] SETTINGS = { SettingKeys.ReplicationTimeCheckColumn, SettingKeys.ReplicationSupportDeleted, SettingKeys.ReplicationSkipGetDeleted, SettingKeys.ReplicationMinFunction };
	private static final String WINDOWS = ";ReplicateStartDate=2019-01-01;ReplicateInterval=12;ReplicateIntervalUnit=mon";

	@TempDir
	Path dir;
	private ODataStandIn service;
	private RemotingDaemon daemon;
	private Connection client;

	@BeforeEach
	void start() throws Exception {
		service = ODataStandIn.start(0, "stubs/odata-data.json");
	}

	@AfterEach
	void stop() throws Exception {
		if (client != null)
			client.close();
		if (daemon != null)
			daemon.stop();
		service.stop();
		for (String key : SETTINGS)
			Config.settings.set(key, null);
	}

	private String url() {
		return "Url=http://127.0.0.1:" + service.getPort() + "/odata/;UseIdUrl=false";
	}

	/** The daemon serving the stand-in with the given connection properties and [settings] lines. */
	private Statement serve(String properties, String settings) throws Exception {
		int port = DaemonHarness.freePort();
		Path config = dir.resolve("daemon.ini");
		Files.writeString(config, "[databases]\ndemo = " + url() + properties + "\n[users]\nalice = secret\n[settings]\n" + settings + "\n");
		daemon = DaemonHarness.serve("-config", config.toString(), "-port", "" + port);
		client = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/demo", "alice", "secret");
		return client.createStatement();
	}

	/** The rows of a query as "a|b" lines. */
	private static List<String> rows(Connection c, String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	private static void change(Statement st) throws SQLException {
		String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		st.executeUpdate("INSERT INTO Products (Code, Title, Stock, Price, Discontinued, Added) VALUES ('D-400', 'Stapler', 5, 3.25, false, '" + now + "')");
		st.executeUpdate("UPDATE Products SET Stock = 77, Added = '" + now + "' WHERE Code = 'A-100'");
	}

	@ParameterizedTest
	@ValueSource(strings = { "Derby", "MySQL", "PostgreSQL" })
	void replicatesAllRowsThenOnlyTheChangedWindow(String type) throws Exception {
		String cacheUrl = type.equals("Derby") ? "jdbc:derby:" + dir.resolve("cache") + ";create=true"
				: System.getenv(type.equals("MySQL") ? "CACHE_MARIADB_URL" : "CACHE_POSTGRESQL_URL");
		assumeTrue(cacheUrl != null, "the .ci/run servers are not running");
		String properties = type.equals("Derby") ? ";CacheLocation=" + dir.resolve("cache") : ";CacheDriver=" + (type.equals("MySQL") ? "org.mariadb.jdbc.Driver" : "org.postgresql.Driver") + ";CacheConnection='" + cacheUrl + "';CacheDbType=" + type;
		Connection cache = DriverManager.getConnection(cacheUrl);
		try {
			if (!type.equals("Derby")) {
				cache.createStatement().execute("DROP TABLE IF EXISTS k18prod, k18prod_TEMP");
				cache.createStatement().execute("CREATE TABLE IF NOT EXISTS CDATA_SYNC_STATUS (TableName VARCHAR(100), LastModTime TIMESTAMP, LastRunTime TIMESTAMP, Status VARCHAR(1), Info TEXT, PRIMARY KEY (TableName))");
				cache.createStatement().execute("DELETE FROM CDATA_SYNC_STATUS WHERE TableName = 'k18prod'");
			}
			Statement st = serve(properties + WINDOWS, "ReplicationTimeCheckColumn=Added");

			assertEquals(3, st.executeUpdate("CACHE [k18prod] SELECT Code, Title, Stock, Added FROM Products"));
			change(st);
			Timestamp secondRun = new Timestamp(System.currentTimeMillis() - 1000);
			assertEquals(2, st.executeUpdate("CACHE [k18prod] SELECT Code, Title, Stock, Added FROM Products"));

			assertEquals(List.of("A-100|77", "B-200|0", "C-300|40", "D-400|5"), rows(cache, "SELECT Code, Stock FROM k18prod ORDER BY Code"));
			Timestamp lastRun;
			String status = "SELECT Status, Info, LastModTime, LastRunTime FROM CDATA_SYNC_STATUS WHERE TableName = 'k18prod'";
			try (ResultSet rs = cache.createStatement().executeQuery(status)) {
				assertTrue(rs.next());
				assertEquals("S", rs.getString(1));
				assertEquals("Records affected: 2", rs.getString(2));
				assertTrue(rs.getTimestamp(3).after(secondRun), "the window ends at the run's start");
				assertTrue(rs.getTimestamp(4).after(secondRun));
				lastRun = rs.getTimestamp(3);
			}

			SQLException failed = assertThrows(SQLException.class, () -> st.executeUpdate("CACHE [k18prod] SELECT Code, Nope FROM Products"));
			assertTrue(failed.getMessage().contains("Unrecognized column [Nope]"), failed.getMessage());
			assertEquals(List.of("E|" + failed.getMessage().substring(failed.getMessage().indexOf("Unrecognized"))), rows(cache, "SELECT Status, Info FROM CDATA_SYNC_STATUS WHERE TableName = 'k18prod'"));
			// the failed run resumes where it started: 5 minutes before the last run's end
			try (ResultSet rs = cache.createStatement().executeQuery(status)) {
				assertTrue(rs.next());
				assertEquals(lastRun.getTime() - 300000, rs.getTimestamp(3).getTime());
			}
		} finally {
			cache.close();
		}
	}

	@Test
	void selectIntoCsvWritesTheQueryRows() throws Exception {
		Statement st = serve("", "");
		Path file = dir.resolve("out.csv");
		String select = "SELECT Code, Title, Stock FROM Products WHERE Stock > 0";

		assertEquals(2, st.executeUpdate(select.replace(" FROM", " INTO 'csv://" + file + "' FROM")));
		List<String> expected = new ArrayList<String>(List.of("Code,Title,Stock"));
		for (String row : rows(client, select))
			expected.add(row.replace('|', ','));
		assertEquals(expected, Files.readAllLines(file));

		SQLException missing = assertThrows(SQLException.class, () -> st.executeUpdate("SELECT * INTO 'csv://" + file + "' FROM Missing"));
		assertTrue(missing.getMessage().contains("Unable to retrieve columns for table [Missing]"), missing.getMessage());
		missing = assertThrows(SQLException.class, () -> st.executeUpdate("CACHE [k18gone] SELECT Code FROM Missing"));
		assertTrue(missing.getMessage().contains("Unable to retrieve columns for table [Missing]"), missing.getMessage());
	}

	/** Records the windows it copies; the window numbered failAt throws. */
	static class Task extends ReplicationTask {
		final List<String> windows = new ArrayList<String>();
		int failAt = -1;

		Task(AbstractConnection connection, String sql) throws Exception {
			super(connection, null, GraphQuery.parse(sql));
		}

		@Override
		public int replicateRange(DateFormatter lower, DateFormatter upper, boolean inclusive) throws Exception {
			windows.add(lower + " / " + upper);
			if (windows.size() == failAt)
				throw new Exception("window failed");
			return super.replicateRange(lower, upper, inclusive);
		}
	}

	/** An in-process connection to the stand-in whose engine reports Code B-200 as deleted. */
	private DefaultConnection open(String properties) throws Exception {
		DefaultConnection conn = new DefaultConnection(url() + properties + WINDOWS) {
			private ServiceConnection engine;

			@Override
			public ServiceConnection getEngine() {
				if (engine == null) {
					engine = new DefaultQueryHandler() {
						@Override
						public RecordSet executeWithParams(TelmeTec.Statement stmt, List<Param> params, int behavior) throws Exception {
							if (stmt.getOperation() != OP_GETDELETED)
								return super.executeWithParams(stmt, params, behavior);
							ColumnInfo code = new ColumnInfo(new ColumnDescriptor(null, null, null, null, "Products", "Code", Types.VARCHAR, 20, 0, 0, 1, null, null, false, 0, false, true, 0, null, null, 0));
							return new CacheManagerTest.Rows(new ColumnInfo[] { code }, List.<Object[]>of(new Object[] { "B-200" }));
						}
					};
					engine.setListener(this);
				}
				return engine;
			}
		};
		conn.open();
		return conn;
	}

	@Test
	void windowsWidenWhenEmptyAndAFailedRunResumesAtTheFailedWindow() throws Exception {
		Config.settings.set(SettingKeys.ReplicationTimeCheckColumn, "Added");
		// a driver of no known dialect: merged by comparing keys in Java, with no upsert
		DefaultConnection conn = open(";CacheDriver=java.sql.Driver;CacheConnection='jdbc:derby:memory:k18windows;create=true'");
		Task task = new Task(conn, "CACHE [k18w] SELECT Code, Stock, Added FROM Products");
		task.failAt = 4;
		assertThrows(Exception.class, task::replicate);
		// 360-day windows from the start date; an empty one widens from the same lower bound
		assertEquals(List.of("2019-01-01 00:00:00 / 2019-12-27 00:00:00", "2019-12-27 00:00:00 / 2020-12-21 00:00:00",
				"2019-12-27 00:00:00 / 2021-12-16 00:00:00", "2021-12-16 00:00:00 / 2022-12-11 00:00:00"), task.windows);

		SyncStatusCache status = new SyncStatusCache("org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:memory:k18windows");
		SyncStatusCache.SyncStatus failed = status.getStatus("k18w");
		assertEquals("E", failed.status);
		assertEquals("window failed", failed.info);
		assertEquals("2021-12-16 00:00:00", failed.lastModTime.toString());

		change(serve("", ""));
		task = new Task(conn, "CACHE [k18w] SELECT Code, Stock, Added FROM Products");
		assertEquals(3, task.replicate().getAffectedRows());
		assertEquals("2021-12-15 23:55:00", task.windows.get(0).substring(0, 19));
		assertEquals("S", status.getStatus("k18w").status);
		// the failed window's row (C-300) is copied by the next run
		Connection cache = DriverManager.getConnection("jdbc:derby:memory:k18windows");
		assertEquals(List.of("A-100|77", "B-200|0", "C-300|40", "D-400|5"), rows(cache, "SELECT \"Code\", \"Stock\" FROM \"k18w\" ORDER BY 1"));
		cache.close();
		status.close();
		conn.close();
	}

	@Test
	void theFirstWindowStartsAtTheSourcesMinimumWhenTheEngineAnswersIt() throws Exception {
		Config.settings.set(SettingKeys.ReplicationTimeCheckColumn, "Added");
		Config.settings.set(SettingKeys.ReplicationMinFunction, "MIN");
		for (String enhanced : new String[] { "true", "false" }) {
			DefaultConnection conn = new DefaultConnection(url() + ";SupportEnhancedSQL=" + enhanced + ";ReplicateInterval=12;ReplicateIntervalUnit=mon;CacheConnection='jdbc:derby:memory:r26min" + enhanced + ";create=true'");
			conn.open();
			Task task = new Task(conn, "CACHE [r26min] SELECT Code, Added FROM Products");
			assertEquals(3, task.replicate().getAffectedRows());
			// the default engine answers no MIN: one copy of the whole table
			assertEquals(enhanced.equals("true") ? "2019-07-15 09:30:00 / 2020-07-09 09:30:00" : "null / null", task.windows.get(0));
			conn.close();
		}
	}

	@Test
	void getDeletedRemovesTheReportedRowsUnlessTheTableIsSkipped() throws Exception {
		Config.settings.set(SettingKeys.ReplicationTimeCheckColumn, "Added");
		Config.settings.set(SettingKeys.ReplicationSupportDeleted, "true");
		Config.settings.set(SettingKeys.ReplicationSkipGetDeleted, "Products");
		DefaultConnection conn = open(";CacheConnection='jdbc:derby:memory:k18deleted;create=true'");
		Connection cache = DriverManager.getConnection("jdbc:derby:memory:k18deleted;create=true");
		String sql = "CACHE [k18d] SELECT Code, Added FROM Products";

		new Task(conn, sql).replicate();
		new Task(conn, sql).replicate();
		assertEquals(List.of("A-100", "B-200", "C-300"), rows(cache, "SELECT Code FROM k18d ORDER BY Code"));

		Config.settings.set(SettingKeys.ReplicationSkipGetDeleted, null);
		new Task(conn, sql).replicate();
		assertEquals(List.of("A-100", "C-300"), rows(cache, "SELECT Code FROM k18d ORDER BY Code"));
		cache.close();
		conn.close();
	}
}
