package TelmeTec;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The remoting daemon: reads its options and config file, checks the licence of the chosen
 * protocol's server and then serves the configured databases.
 *
 * The config file is INI-style: a [databases] section of name=connection string lines, a [users]
 * section of user=password lines, a [grants] section of user=db1,db2 lines and a [settings]
 * section of server settings (EnableGrant, InternalDataTrace, EnableTransactions, variables), which
 * are also the product settings (Config) such as ReplicationTimeCheckColumn.
 */
public class RemotingDaemon extends AbstractServer {
	public static final String PACKER = "TelmeTec remoting daemon";
	/** This program holds no licence module, so no licence is installed and there is no key. */
	private static final String INSTALLED_PRODUCT_KEY = null;
	private static final String LOG_FORMAT_OPTION_HELP = "The period after which the log moves to a new file: None, Daily, Weekly or Monthly. The default is None.";

	/** The switches in help order, each with its help text. */
	private static final String[][] SWITCHES = {
		{ "help", Messages.HELP_EXIT }, { "database", Messages.DATABASE_OPTION_HELP }, { "user", Messages.USER_OPTION_HELP },
		{ "password", Messages.PASSWORD_OPTION_HELP }, { "connection", Messages.CONNECTION_STRING_OPTION_HELP },
		{ "port", Messages.PORT_OPTION_HELP }, { "maxc", Messages.MAX_CONNECTIONS_OPTION_HELP },
		{ "session-timeout", Messages.SESSION_TIMEOUT_OPTION_HELP }, { "timeout", Messages.INACTIVITY_TIMEOUT_OPTION_HELP },
		{ "config", Messages.CONFIG_PATH_OPTION_HELP }, { "protocol", Messages.PROTOCOL_OPTION_HELP },
		{ "logfile", Messages.LOG_PATH_OPTION_HELP }, { "logformat", LOG_FORMAT_OPTION_HELP },
		{ "verbosity", Messages.VERBOSITY_OPTION_HELP }, { "test", Messages.TEST_DATABASE_OPTION_HELP } };

	private Hashtable<String, String> options;
	private LinkedHashMap<String, String> databases = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> users = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> grants = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> settings = new LinkedHashMap<String, String>();

	/**
	 * Takes the parsed options, reads the config file they name and works out the databases and
	 * users to serve. Log options apply at once, so later errors reach the log file.
	 */
	public RemotingDaemon(Hashtable<String, String> options) throws Exception {
		this.options = options;
		setServer(PACKER);
		setProtocol(option("protocol", ProtocolFactory.MYSQL_PROTOCOL).toUpperCase());
		setProperty(KEY_VERBOSITY, Integer.valueOf(option("verbosity", "1")));
		setProperty(KEY_LOG_FORMAT, LogRotation.valueOf(capitalize(option("logformat", "None"))));

		if (options.containsKey("logfile")) {
			setProperty(KEY_LOG_FILE, options.get("logfile"));
		}

		Map<String, LinkedHashMap<String, String>> config = new Hashtable<String, LinkedHashMap<String, String>>();

		if (options.containsKey("config")) {
			config = readConfig(options.get("config"));
		}

		LinkedHashMap<String, String> configured = section(config, "databases");
		String database = options.get("database");
		String connection = options.get("connection");

		if (database != null) {
			if (connection == null && !configured.containsKey(database)) {
				throw new ServiceException("", Messages.format(Messages.DSN_NOT_FOUND, database));
			}

			databases.put(database, connection != null ? connection : configured.get(database));
		} else {
			databases.putAll(configured);

			if (connection != null) {
				databases.put("default", connection);
			}
		}

		for (Map.Entry<String, String> entry : databases.entrySet()) {
			if (StringUtil.isEmpty(entry.getValue())) {
				throw new ServiceException("", Messages.format(Messages.EMPTY_CONNECTION_STRING));
			}
		}

		String user = options.get("user");

		if (user != null) {
			String password = options.get("password");
			users.put(user, password != null ? password : StringUtil.defaultIfNull(section(config, "users").get(user), ""));
		} else {
			users.putAll(section(config, "users"));
		}

		grants.putAll(section(config, "grants"));
		settings.putAll(section(config, "settings"));
	}

	public static void main(String[] args) {
		int code = run(args);

		if (code != 0) {
			System.exit(code);
		}
	}

	/**
	 * Runs the daemon and returns the exit code; with a served protocol it does not return
	 * until the process ends.
	 */
	static int run(String[] args) {
		Hashtable<String, String> opts;
		RemotingDaemon daemon = null;

		try {
			opts = parseArguments(args);

			if (opts.containsKey("help")) {
				System.out.print(help());
				return 0;
			}

			daemon = new RemotingDaemon(opts);
			daemon.connect();
			daemon.checkLicense(INSTALLED_PRODUCT_KEY, PACKER);

			if (!daemon.serve()) {
				return 0;
			}
		} catch (Exception e) {
			String message = Messages.format(Messages.ERROR_FORMAT, Messages.messageOf(e));

			if (daemon != null) {
				daemon.logError(Messages.format(Messages.DAEMON_START_FAILED));
				daemon.logError(message);
			} else {
				System.out.println(message);
			}

			return 1;
		}

		RemotingDaemon running = daemon;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				running.stop();
			} catch (Exception e) {
			}
		}));

		while (true) {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return 0;
			}
		}
	}

	/**
	 * Everything after the licence check: runs the connection test when asked for (and returns
	 * false), or starts serving and returns true.
	 */
	public boolean serve() throws Exception {
		if (options.containsKey("test")) {
			logInfo(Messages.format(Messages.DATABASE_CONNECTION_INFO, testDatabase(), getConnectionString()));
			executeScript("");
			logInfo(Messages.format(Messages.CONNECTION_TEST_OK));
			return false;
		}

		logInfo(Messages.format(Messages.SERVER_STARTING, getTypeName()));
		start();
		logInfo(Messages.format(Messages.SERVER_RUNNING, getTypeName(), option("port", "3306")));
		logInfo(Messages.format(Messages.LOCAL_PORT, option("port", "3306")));
		return true;
	}

	@Override
	public String getTypeName() {
		return protocol;
	}

	/**
	 * Passes the listener settings, databases, users, grants and settings to the handler.
	 */
	@Override
	protected void initialize() throws Exception {
		setPort(Integer.parseInt(option("port", "3306")));
		setMaxConnections(Integer.parseInt(option("maxc", "25")));
		setTimeoutSeconds(Integer.parseInt(option("session-timeout", "20")));
		int inactivity = Integer.parseInt(option("timeout", "7200"));
		setExpiryMinutes(inactivity <= 0 ? -1 : (inactivity + 59) / 60);

		for (Map.Entry<String, String> entry : settings.entrySet()) {
			Config.settings.set(entry.getKey(), entry.getValue());
			setProperty(entry.getKey(), entry.getValue());
		}

		for (Map.Entry<String, String> entry : databases.entrySet()) {
			logInfoFormatted("", 0, Messages.format(Messages.DATABASE_CONNECTION_INFO, entry.getKey(), entry.getValue()), null);
			setAttribute(entry.getKey(), entry.getValue());
		}

		for (Map.Entry<String, String> entry : users.entrySet()) {
			setParameter(entry.getKey(), entry.getValue());
		}

		for (Map.Entry<String, String> entry : grants.entrySet()) {
			for (String db : entry.getValue().split(",")) {
				setOption(db.trim(), entry.getKey());
			}
		}
	}

	/**
	 * The connection string of the test database, or of the first database.
	 */
	@Override
	protected String getConnectionString() {
		String connection = databases.get(testDatabase());
		return (connection == null) ? "" : connection;
	}

	@Override
	protected ProtocolFactory createFactory() {
		return new ProtocolFactory();
	}

	private String testDatabase() {
		String test = options.get("test");

		if (StringUtil.isEmpty(test)) {
			return databases.isEmpty() ? "" : databases.keySet().iterator().next();
		}

		return test;
	}

	private String option(String name, String defaultValue) {
		String value = options.get(name);
		return StringUtil.isEmpty(value) ? defaultValue : value;
	}

	private static String capitalize(String value) {
		return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
	}

	private static LinkedHashMap<String, String> section(Map<String, LinkedHashMap<String, String>> config, String name) {
		LinkedHashMap<String, String> values = config.get(name);
		return (values == null) ? new LinkedHashMap<String, String>() : values;
	}

	/**
	 * Reads "-name value" pairs; switch names ignore case and may start with one or two dashes.
	 * help takes no value and test an optional one.
	 */
	static Hashtable<String, String> parseArguments(String[] args) throws ServiceException {
		Hashtable<String, String> opts = new Hashtable<String, String>();

		for (int i = 0; i < args.length; i++) {
			String name = args[i].replaceFirst("^--?", "").toLowerCase();
			boolean unknown = true;

			for (int s = 0; unknown && s < SWITCHES.length; s++) {
				unknown = !SWITCHES[s][0].equals(name);
			}

			if (unknown || !args[i].startsWith("-")) {
				throw new ServiceException("", Messages3.format("Unknown option '{0}'.", new Object[] { args[i] }));
			}

			if (name.equals("help") || (name.equals("test") && (i + 1 >= args.length || args[i + 1].startsWith("-")))) {
				opts.put(name, "");
			} else if (i + 1 < args.length) {
				opts.put(name, args[++i]);
			} else {
				throw new ServiceException("", Messages3.format("The option '{0}' needs a value.", new Object[] { args[i] }));
			}
		}

		return opts;
	}

	/**
	 * Reads the INI-style config file: "[section]" lines start a section, "name=value" lines fill
	 * it, and lines starting with ';' or '#' are comments. Section names ignore case.
	 */
	static Map<String, LinkedHashMap<String, String>> readConfig(String path) throws Exception {
		Map<String, LinkedHashMap<String, String>> config = new Hashtable<String, LinkedHashMap<String, String>>();
		LinkedHashMap<String, String> current = null;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			String line;

			while ((line = reader.readLine()) != null) {
				line = line.trim();

				if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
					continue;
				}

				if (line.startsWith("[") && line.endsWith("]")) {
					String name = line.substring(1, line.length() - 1).trim().toLowerCase();
					current = config.get(name);

					if (current == null) {
						current = new LinkedHashMap<String, String>();
						config.put(name, current);
					}
				} else if (current != null && line.indexOf('=') > 0) {
					int eq = line.indexOf('=');
					current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		}

		return config;
	}

	static String help() {
		StringBuilder sb = new StringBuilder("Usage: java -jar <jar> [options]").append(System.lineSeparator());

		for (String[] s : SWITCHES) {
			String value = s[0].equals("help") ? "" : s[0].equals("test") ? " [database]" : " <value>";
			sb.append(String.format("  -%-28s%s", s[0] + value, Messages.format(s[1]))).append(System.lineSeparator());
		}

		return sb.toString();
	}
}
