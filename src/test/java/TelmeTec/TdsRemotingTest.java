package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TDS remoting server behind the licence check, over the OData stand-in, driven by the
 * Microsoft JDBC driver.
 */
class TdsRemotingTest {
	@TempDir
	Path dir;
	private ODataStandIn service;
	private RemotingDaemon daemon;
	private int port;

	@BeforeEach
	void startBehindTheLicenceCheck() throws Exception {
		service = ODataStandIn.start(0, "stubs/odata-data.json");

		port = DaemonHarness.freePort();

		String url = "Url=http://127.0.0.1:" + service.getPort() + "/odata/";
		Path config = dir.resolve("daemon.ini");
		Files.writeString(config, "[databases]\ndemo = " + url + "\nother = " + url + "\nhr = " + url + "\n[users]\nalice = secret\n[grants]\nalice = demo, other\n[settings]\nEnableGrant = true\n");
		daemon = DaemonHarness.serve("-config", config.toString(), "-port", "" + port, "-protocol", "TDS");
	}

	@AfterEach
	void stop() throws Exception {
		daemon.stop();
		service.stop();
	}

	private Connection login(String database, String password) throws SQLException {
		return DriverManager.getConnection("jdbc:sqlserver://127.0.0.1:" + port + ";encrypt=false;databaseName=" + database, "alice", password);
	}

	@Test
	void userLogsInToTheDatabaseAsked() throws Exception {
		try (Connection connection = login("demo", "secret")) {
			assertEquals("demo", connection.getCatalog());
		}
	}

	@Test
	void wrongPasswordIsRefusedWithTheLoginError() {
		SQLException e = assertThrows(SQLException.class, () -> login("demo", "wrong").close());
		assertEquals(18456, e.getErrorCode());
		assertTrue(e.getMessage().startsWith("Login failed for user 'alice'."), e.getMessage());
	}

	@Test
	void selectReturnsRowsWithMappedTypes() throws Exception {
		try (Connection connection = login("demo", "secret"); Statement st = connection.createStatement();
				ResultSet rs = st.executeQuery("SELECT ID2, Name, Salary, Active, Born FROM People WHERE Salary > 5000 ORDER BY Salary DESC")) {
			ResultSetMetaData md = rs.getMetaData();
			int[] types = { Types.INTEGER, Types.VARCHAR, Types.DECIMAL, Types.BIT, Types.TIMESTAMP };

			for (int i = 0; i < types.length; i++) {
				assertEquals(types[i], md.getColumnType(i + 1), md.getColumnName(i + 1));
			}

			StringBuilder rows = new StringBuilder();

			while (rs.next()) {
				rows.append(rs.getInt(1)).append('|').append(rs.getString(2)).append('|').append(rs.getBigDecimal(3).stripTrailingZeros().toPlainString())
					.append('|').append(rs.getBoolean(4)).append('|').append(rs.getTimestamp(5).toInstant()).append('\n');
			}

			assertEquals("5|Eve Adams|7300|false|1970-09-15T06:15:00Z\n3|Carla Diaz|6100.25|true|1990-01-20T17:45:00Z\n1|Ann Smith|5200.5|true|1980-04-12T08:30:00Z\n", rows.toString());
		}
	}

	@Test
	void preparedStatementRunsThroughRpc() throws Exception {
		try (Connection connection = login("demo", "secret"); PreparedStatement ps = connection.prepareStatement("SELECT Name FROM People WHERE ID2 = ?")) {
			// the driver calls sp_executesql, then sp_prepexec, then sp_execute with the handle
			String[] names = { "", "", "Bob Jones", "Carla Diaz", "Dan Brown" };

			for (int id = 4; id >= 2; id--) {
				ps.setInt(1, id);

				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals(names[id], rs.getString(1));
					assertFalse(rs.next());
				}
			}
		}
	}

	@Test
	void spPrepareAnswersWithItsHandleAsAProcedure() throws Exception {
		// prepareMethod=prepare: sp_prepare returns the handle after its return status, then sp_execute runs it
		try (Connection connection = DriverManager.getConnection("jdbc:sqlserver://127.0.0.1:" + port + ";encrypt=false;databaseName=demo;prepareMethod=prepare", "alice", "secret");
				PreparedStatement ps = connection.prepareStatement("SELECT Name FROM People WHERE ID2 = ?")) {
			for (int id : new int[] { 3, 2, 3, 4 }) {
				ps.setInt(1, id);

				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals(new String[] { "Bob Jones", "Carla Diaz", "Dan Brown" }[id - 2], rs.getString(1));
				}
			}
		}
	}

	@Test
	void callParametersOfEachTypeAreDecoded() throws Exception {
		try (Connection connection = login("demo", "secret");
				PreparedStatement ps = connection.prepareStatement("SELECT Name FROM People WHERE Name <> ? AND Salary > ? AND Born > ? AND Active = ? AND ID2 < ? ORDER BY Name")) {
			ps.setString(1, "Carla Diaz");
			ps.setBigDecimal(2, new BigDecimal("-4000.5"));
			ps.setTimestamp(3, Timestamp.valueOf("1971-01-01 10:00:00"));
			ps.setBoolean(4, true);
			ps.setLong(5, 10L);
			List<String> names = new ArrayList<String>();

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					names.add(rs.getString(1));
				}
			}

			assertEquals(List.of("Ann Smith", "Dan Brown"), names);
		}
	}

	@Test
	void useChangesTheDatabase() throws Exception {
		try (Connection connection = login("demo", "secret"); Statement st = connection.createStatement()) {
			st.execute("USE other");
			assertEquals("other", connection.getCatalog());
			SQLException e = assertThrows(SQLException.class, () -> st.execute("USE hr"));
			assertEquals(911, e.getErrorCode());
			assertEquals("other", connection.getCatalog());
		}
	}

	@Test
	void badQueryReturnsTheEngineError() throws Exception {
		try (Connection connection = login("demo", "secret"); Statement st = connection.createStatement()) {
			SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM Nobody"));
			assertEquals("Unable to retrieve columns for table [Nobody].", e.getMessage());

			try (ResultSet rs = st.executeQuery("SELECT Name FROM People WHERE ID2 = 2")) {
				assertTrue(rs.next());
				assertEquals("Bob Jones", rs.getString(1));
			}
		}
	}
}
