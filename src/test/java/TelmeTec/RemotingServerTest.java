package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MySQL remoting server behind the licence check, driven by MariaDB Connector/J.
 */
class RemotingServerTest {
	@TempDir
	Path dir;
	private RemotingDaemon daemon;
	private int port;

	@BeforeEach
	void startBehindTheLicenceCheck() throws Exception {
		port = DaemonHarness.freePort();

		Path config = dir.resolve("daemon.ini");
		Files.writeString(config, "[databases]\nsales = Url=http://127.0.0.1:1/sales\nhr = Url=http://127.0.0.1:1/hr\n[users]\nalice = secret\n[grants]\nalice = sales\n[settings]\nEnableGrant = true\n");
		daemon = DaemonHarness.serve("-config", config.toString(), "-port", "" + port);
	}

	@AfterEach
	void stop() throws Exception {
		daemon.stop();
	}

	private Connection login(String database, String password) throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/" + database, "alice", password);
	}

	@Test
	void userLogsInPingsAndQuits() throws Exception {
		try (Connection connection = login("sales", "secret")) {
			assertTrue(connection.isValid(5));
		}
	}

	@Test
	void wrongPasswordIsDenied() {
		SQLException e = assertThrows(SQLException.class, () -> login("sales", "wrong").close());
		assertEquals(1045, e.getErrorCode());
		assertTrue(e.getMessage().contains("Access denied for user 'alice'"), e.getMessage());
	}

	@Test
	void databaseNotGrantedIsRefused() {
		SQLException e = assertThrows(SQLException.class, () -> login("hr", "secret").close());
		assertEquals(1049, e.getErrorCode());
	}
}
