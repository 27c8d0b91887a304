package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The daemon's start: options, config file, protocol choice, the licence refusal and the names
 * of the rotated log files.
 */
class RemotingDaemonTest {
	@TempDir
	Path dir;

	private static String runCaptured(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));

		try {
			int code = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> RemotingDaemon.run(args));
			return code + "|" + out;
		} finally {
			System.setOut(old);
		}
	}

	@Test
	void helpListsTheSwitchesWithTheirTexts() {
		String result = runCaptured("-help");
		assertTrue(result.startsWith("0|"));
		assertTrue(result.contains("-port <value>") && result.contains("The port number to use to listen for TCP/IP connections. The default is 3306."));
		assertTrue(result.contains("-config <value>") && result.contains("-test [database]"));
	}

	@Test
	void theMySqlRemotingRefusesWithoutALicence() {
		String result = runCaptured("-connection", "Url=http://localhost/odata", "-port", "0", "-user", "u", "-password", "p");
		assertTrue(result.startsWith("1|"), result);
		assertTrue(result.contains("The MySQL Remoting feature is only available with the Professional or Enterprise server license"), result);
		assertTrue(result.contains("The remoting daemon could not be started."), result);
	}

	@Test
	void protocolChoice() {
		String unknown = runCaptured("-protocol", "ODBC", "-connection", "Url=x");
		assertTrue(unknown.startsWith("1|") && unknown.contains("The ODBC protocol is not supported in this version of ODBC Remoting JDBC."), unknown);
		String tds = runCaptured("-protocol", "tds", "-connection", "Url=x");
		assertTrue(tds.startsWith("1|") && tds.contains("The TDS Remoting feature is only available with the Professional or Enterprise server license"), tds);
	}

	@Test
	void optionParsing() throws Exception {
		Hashtable<String, String> opts = RemotingDaemon.parseArguments(new String[] { "--PORT", "3307", "-test", "-user", "bob" });
		assertEquals("3307", opts.get("port"));
		assertEquals("", opts.get("test"));
		assertEquals("bob", opts.get("user"));
		assertThrows(ServiceException.class, () -> RemotingDaemon.parseArguments(new String[] { "-colour", "red" }));
		assertThrows(ServiceException.class, () -> RemotingDaemon.parseArguments(new String[] { "-port" }));
		assertThrows(ServiceException.class, () -> RemotingDaemon.parseArguments(new String[] { "3306" }));
	}

	@Test
	void configFileAndCommandLineRules() throws Exception {
		File config = dir.resolve("daemon.ini").toFile();
		Files.writeString(config.toPath(), "; remoting\n[Databases]\nsales = Url=http://h/sales\nhr = Url=http://h/hr\n\n[users]\nalice=secret\n# bob\nbob = pw\n[grants]\nalice = sales, hr\n");
		Map<String, LinkedHashMap<String, String>> sections = RemotingDaemon.readConfig(config.getPath());
		assertEquals("Url=http://h/sales", sections.get("databases").get("sales"));
		assertEquals("[alice, bob]", sections.get("users").keySet().toString());
		assertEquals("sales, hr", sections.get("grants").get("alice"));

		// one database and one user on the command line win over the config file
		RemotingDaemon daemon = new RemotingDaemon(RemotingDaemon.parseArguments(new String[] { "-config", config.getPath(), "-database", "hr", "-user", "carol", "-password", "x", "-test" }));
		assertEquals("Url=http://h/hr", daemon.getConnectionString());
		ServiceException missing = assertThrows(ServiceException.class, () -> new RemotingDaemon(RemotingDaemon.parseArguments(new String[] { "-config", config.getPath(), "-database", "crm" })));
		assertEquals("The DSN 'crm' does not exist.", missing.getMessage());
		ServiceException empty = assertThrows(ServiceException.class, () -> new RemotingDaemon(RemotingDaemon.parseArguments(new String[] { "-database", "crm", "-connection", "" })));
		assertEquals("The connection string cannot be empty.", empty.getMessage());
	}

	@Test
	void logFileNamePerRotationPeriod() throws Exception {
		String log = dir.resolve("remoting.log").toString();
		Calendar now = Calendar.getInstance();
		String base = dir.toFile().getAbsolutePath() + File.separator + "remoting_";
		assertEquals(base + now.get(Calendar.YEAR) + "_" + (now.get(Calendar.MONTH) + 1) + "_" + now.get(Calendar.DAY_OF_MONTH) + ".log", logPath(log, "daily"));
		assertEquals(base + "Week_" + now.get(Calendar.WEEK_OF_YEAR) + ".log", logPath(log, "Weekly"));
		String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		assertEquals(base + months[now.get(Calendar.MONTH)] + ".log", logPath(log, "MONTHLY"));
		assertEquals(logPath(log, "daily"), logPath(log, "none"));

		RemotingDaemon daemon = new RemotingDaemon(RemotingDaemon.parseArguments(new String[] { "-logfile", log, "-logformat", "monthly", "-verbosity", "2" }));
		daemon.logInfo("hello log");
		assertTrue(Files.readString(Path.of(daemon.getLogPath())).contains("hello log"));
	}

	private static String logPath(String log, String period) throws Exception {
		return new RemotingDaemon(RemotingDaemon.parseArguments(new String[] { "-logfile", log, "-logformat", period })).getLogPath();
	}
}
