/*
 * Holds the server's user-facing strings as constants that double as lookup keys, plus a singleton
 * translator mapping each key to its display text. Static helpers pass INSTANCE as the Translator
 * argument to MessageFormatter, both to format text and to build ServiceException instances.
 * translate() substitutes text only for the translatable scope and otherwise returns its input, so
 * strings without a table entry pass through as written.
 */
package TelmeTec;

import java.util.Hashtable;

public class Messages implements Translator {
	/**
	 * Each constant is both the fallback text and the key into the translation table, so rewording
	 * a constant detaches it from its entry and translate() then returns the new wording
	 * unchanged.
	 */
	public static final String READ_BYTES_ERROR = "Cannot read bytes from the stream.";
	public static final String WRITE_BYTES_ERROR = "Cannot write bytes to the stream.";
	public static final String TIMEOUT_MESSAGE = "The request operation timed out.";
	public static final String UNSUPPORTED_OPERATION = "This operation is not supported.";
	/**
	 * {0} is the protocol and {1} the server name, as filled by AbstractServer.connect().
	 */
	public static final String PROTOCOL_UNSUPPORTED = "The {0} protocol is not supported in this version of {1}.";
	/**
	 * {0} takes the log path and {1} the error text.
	 */
	public static final String LOG_WRITE_ERROR = "The remoting server can't write to the log file at '{0}'. Error: {1}.";
	public static final String EMPTY_CONNECTION_STRING = "The connection string cannot be empty.";
	/**
	 * {0} is the database name and {1} its connection string.
	 */
	public static final String DATABASE_CONNECTION_INFO = "The database [{0}] connection string is {1}.";
	public static final String CONNECTION_TEST_OK = "Connection test successful.";
	public static final String SERVER_RUNNING = "{0} running on port {1}.";
	public static final String SERVER_STARTING = "{0} remoting server is starting.";
	public static final String LOCAL_PORT = "Local port: {0}.";
	public static final String ERROR_FORMAT = "Error: {0}";
	public static final String DAEMON_START_FAILED = "The remoting daemon cannot be started.";
	public static final String HELP_EXIT = "Display this help and exit.";
	public static final String DATABASE_OPTION_HELP = "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.";
	public static final String USER_OPTION_HELP = "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.";
	public static final String PASSWORD_OPTION_HELP = "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.";
	public static final String CONNECTION_STRING_OPTION_HELP = "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.";
	public static final String PORT_OPTION_HELP = "The port number to use to listen for TCP/IP connections. The default is 3306.";
	public static final String MAX_CONNECTIONS_OPTION_HELP = "The maximum number of allowed TCP/IP connections. The default value is 25 connections.";
	public static final String SESSION_TIMEOUT_OPTION_HELP = "The session timeout time in seconds. The default is 20.";
	public static final String INACTIVITY_TIMEOUT_OPTION_HELP = "The client inactivity timeout time in seconds. The default is 7200.";
	public static final String CONFIG_PATH_OPTION_HELP = "The path of the configuration file for the daemon.";
	public static final String PROTOCOL_OPTION_HELP = "The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL.";
	public static final String LOG_PATH_OPTION_HELP = "The path of the logfile.";
	public static final String VERBOSITY_OPTION_HELP = "The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1.";
	public static final String TEST_DATABASE_OPTION_HELP = "The database to test the connection with. If this property is not specified, the default database is used.";
	public static final String SHOW_NODE_ID_HELP = "Displays the NodeId of this machine.";
	public static final String SHOW_BUILD_HELP = "Displays the build number of this JDBC driver.";
	public static final String SHOW_VERSION_HELP = "Displays the version of the driver.";
	public static final String INSTALL_LICENSE_HELP = "Installs the license on this machine. This option will prompt you for the type of license and other details.";
	public static final String INSTALL_SERVICE_HELP = "Install remoting service.";
	public static final String UNINSTALL_SERVICE_HELP = "Uninstall remoting service.";
	/**
	 * {0} and {1} are host and port; the next message adds the user as {0} and shifts host and
	 * port to {1} and {2}.
	 */
	public static final String INCOMING_CONNECTION_LOG = "Incoming connection request from {0}:{1}.";
	public static final String USER_CONNECTED_LOG = "User {0} connected from {1}:{2}.";
	public static final String DSN_NOT_FOUND = "The DSN '{0}' does not exist.";
	/**
	 * Three arguments: {0} names the operation, {1} the result count and {2} the elapsed
	 * milliseconds.
	 */
	public static final String QUERY_SUCCESS = "The {0} successful: {1} results ({2} ms).";
	public static final String QUERY_FAILED = "The query failed: '{0}'.";

	/**
	 * The shared translator passed to every MessageFormatter call in this class; it is public and
	 * not final, so reassigning it changes all of them.
	 */
	public static Messages INSTANCE = new Messages();

	/**
	 * Maps constant text to display text; it is filled once in the constructor and only read
	 * afterwards.
	 */
	private Hashtable<String, String> translations = null;

	/**
	 * Several entries return reworded text, so the displayed message can differ from the constant,
	 * as for TIMEOUT_MESSAGE or QUERY_FAILED. Every key and value here is a non-null literal, as
	 * Hashtable requires.
	 */
	protected Messages() {
		translations = new Hashtable<String, String>();
		translations.put(READ_BYTES_ERROR, "Cannot read bytes from the stream.");
		translations.put(WRITE_BYTES_ERROR, "Cannot write bytes to the stream.");
		translations.put(TIMEOUT_MESSAGE, "The request operation is timeout.");
		translations.put(UNSUPPORTED_OPERATION, "The operation is not supported.");
		translations.put(PROTOCOL_UNSUPPORTED, "The {0} protocol is not supported in this version of {1}.");
		translations.put(LOG_WRITE_ERROR, "The remoting server can't write to the log file at '{0}'. Error: {1}.");
		translations.put(EMPTY_CONNECTION_STRING, "The connection string cannot be empty.");
		translations.put(DATABASE_CONNECTION_INFO, "The database [{0}] connection string is {1}.");
		translations.put(CONNECTION_TEST_OK, "Test connection successful.");
		translations.put(SERVER_RUNNING, "{0} remoting server starts.");
		translations.put(SERVER_STARTING, "{0} remoting server is starting.");
		translations.put(LOCAL_PORT, "Local port: {0}.");
		translations.put(ERROR_FORMAT, "Error: {0}");
		translations.put(DAEMON_START_FAILED, "The remoting daemon could not be started.");
		translations.put(HELP_EXIT, "Display this help and exit.");
		translations.put(DATABASE_OPTION_HELP, "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.");
		translations.put(USER_OPTION_HELP, "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.");
		translations.put(PASSWORD_OPTION_HELP, "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.");
		translations.put(CONNECTION_STRING_OPTION_HELP, "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.");
		translations.put(PORT_OPTION_HELP, "The port number to use to listen for TCP/IP connections. The default is 3306.");
		translations.put(MAX_CONNECTIONS_OPTION_HELP, "The maximum number of allowed TCP/IP connections. The default value is 25 connections.");
		translations.put(SESSION_TIMEOUT_OPTION_HELP, "The session timeout time in seconds. The default is 20.");
		translations.put(CONFIG_PATH_OPTION_HELP, "The path of configuration file for the daemon.");
		translations.put(PROTOCOL_OPTION_HELP, "The protocol used for remoting. The options are: MYSQL or TDS. The default value is MYSQL.");
		translations.put(LOG_PATH_OPTION_HELP, "The path of the logfile.");
		translations.put(VERBOSITY_OPTION_HELP, "The verbosity of the log. The options are 1 (errors only), 2 (informational). The default is 1.");
		translations.put(TEST_DATABASE_OPTION_HELP, "The database to test the connection with. If this property is not specified, the default database is used.");
		translations.put(SHOW_NODE_ID_HELP, "Displays the NodeId of this machine.");
		translations.put(SHOW_VERSION_HELP, "Displays the version of the driver.");
		translations.put(INSTALL_LICENSE_HELP, "Installs the license on this machine. This option will prompt you for the type of license and other details.");
		translations.put(INSTALL_SERVICE_HELP, "Install remoting service.");
		translations.put(UNINSTALL_SERVICE_HELP, "Uninstall remoting service.");
		translations.put(INCOMING_CONNECTION_LOG, "Incoming connection request from: {0}:{1}.");
		translations.put(USER_CONNECTED_LOG, "User {0} connected from {1}:{2}.");
		translations.put(QUERY_FAILED, "The query fails, the reason is '{0}'.");
		translations.put(QUERY_SUCCESS, "The {0} successful: {1} results ({2} ms).");
		translations.put(DSN_NOT_FOUND, "The DSN '{0}' does not exist.");
	}

	@Override
	public String translate(String scope, String text) {
		String result = text;

		if (scope.equals(MessageFormatter.TRANSLATABLE_SCOPE)) {
			String translated = translations.get(text);

			if (translated != null) {
				result = translated;
			}
		}

		return result;
	}

	/**
	 * Args may be empty; the formatter receives INSTANCE as its translator on every call.
	 */
	public static String format(String text, Object... args) {
		return MessageFormatter.format(INSTANCE, text, args);
	}

	/**
	 * Passes an empty argument array.
	 */
	public static String get(String text) {
		return format(text);
	}

	/**
	 * An Object[] becomes the varargs array itself rather than a single argument, so {0} receives
	 * args[0].
	 */
	public static String get(String text, Object[] args) {
		return format(text, args);
	}

	/**
	 * Builds the exception without throwing it; callers write throw Messages.createError(...), as
	 * AbstractServer.connect() does.
	 */
	public static ServiceException createError(String scope, String text, Object... args) {
		return MessageFormatter.createError(INSTANCE, scope, text, args);
	}

	/**
	 * Returns null when the throwable has no message; a null throwable throws
	 * NullPointerException.
	 */
	public static String messageOf(Throwable e) {
		return e.getMessage();
	}
}
