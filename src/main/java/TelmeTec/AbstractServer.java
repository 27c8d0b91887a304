/*
 * Base class for a protocol server that owns one protocol handler and passes configuration,
 * records and notifications to it, and also handles file logging and idle-session expiry. Only
 * connect() assigns the handler, so start() initializes it, and the setters reach it, only after
 * connect() has run. markAccessed() records session ids in the shared lastAccess table, which is
 * guarded by its own monitor. A timer created by setExpiryMinutes() lets purgeExpired() release
 * stale ids through the handler. Log file names are rebuilt on each log call from the current date
 * and the rotation mode.
 */
package TelmeTec;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class AbstractServer {
	/**
	 * Keys are matched case-insensitively by setProperty(); these fields are not final, so
	 * reassigning one changes which key is intercepted.
	 */
	public static String KEY_VERBOSITY = "Verbosity";
	public static String KEY_LOG_FILE = "LogFile";
	public static String KEY_LOG_FORMAT = "LogFormat";
	private static Object LOCK = new Object();
	/**
	 * Filled with base path, year, month, day and extension. Month and day are not zero-padded and
	 * the extension follows the day directly, so month 3, day 7 gives <base>_<year>_3_7<ext>.
	 */
	private static String DAILY_FILE_PATTERN = "{0}_{1}_{2}_{3}{4}";
	/**
	 * {1} is Calendar.WEEK_OF_YEAR for the default locale, so week numbering follows that locale's
	 * rules.
	 */
	private static String WEEKLY_FILE_PATTERN = "{0}_Week_{1}{2}";
	/**
	 * {1} is the three-letter month name, so the same month in different years yields the same
	 * file name.
	 */
	private static String MONTHLY_FILE_PATTERN = "{0}_{1}{2}";

	protected String server = "";
	protected String protocol = "";
	protected boolean debugMode = false;

	/**
	 * Null until connect() and again after stop(); in that state the forwarding setters below do
	 * nothing.
	 */
	private ServerListener handler = null;
	private ServerEventSink eventSink = new ServerEventSink(this);
	/**
	 * Idle minutes allowed per tracked id; zero or negative means no cleanup timer is created.
	 */
	private int expiryMinutes;
	private int verbosity;
	private String logFile;
	private LogRotation logRotation;
	private CancellableTimer cleanupTimer;
	/**
	 * Maps each session id to its last access time, and doubles as the lock for every read and
	 * write of itself.
	 */
	private Hashtable<String, Date> lastAccess = new Hashtable<String, Date>();

	protected AbstractServer() {
		expiryMinutes = -1; // never
		verbosity = 1; // error only
		logFile = null; // no logging
		logRotation = LogRotation.None;
	}

	public void setServer(String value) {
		server = value;
	}

	public void setProtocol(String value) throws ServiceException {
		protocol = value;
	}

	public abstract String getTypeName();

	public void start() throws Exception {
		initialize();

		if (handler != null) {
			handler.initialize();
		}
	}

	/**
	 * Each finally clears its field even if the call throws, but an exception from handler.stop()
	 * still propagates, so the timer block is then not reached.
	 */
	public void stop() throws Exception {
		try {
			if (handler != null) {
				handler.stop();
			}
		} finally {
			handler = null;
		}

		try {
			if (cleanupTimer != null) {
				cleanupTimer.cancelTimer();
			}
		} finally {
			cleanupTimer = null;
		}
	}

	public void executeScript(String script) throws Exception {
		ScriptReader reader = new ScriptReader(script);
		ScriptStatement statement;
		AbstractConnection connection = new DefaultConnection(getConnectionString());

		while ((statement = reader.next()) != null) {
			connection.setProperty(statement.key, statement.value);
		}

		// A ServiceException with error code "600" is swallowed and any other is rethrown; close()
		// always runs and its own failures are ignored.
		try {
			connection.open();
			connection.connectEngine();
		} catch (ServiceException e) {
			if (!StringUtil.isEqual("600", e.getErrorCode())) {
				throw e;
			}
		} finally {
			try {
				connection.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The three setters below map onto differently named handler calls: attributes to addDatabase,
	 * options to grantDatabase, parameters to addVariable.
	 */
	public void setAttribute(String name, String value) throws Exception {
		if (handler != null) {
			handler.addDatabase(name, value);
		}
	}

	public void setOption(String name, String value) throws Exception {
		if (handler != null) {
			handler.grantDatabase(name, value);
		}
	}

	public void setParameter(String name, String value) throws Exception {
		if (handler != null) {
			handler.addVariable(name, value);
		}
	}

	public void sendRecord(int schemaId, String keyName, String operationName, String payloadJson) throws Exception {
		if (handler != null) {
			handler.attachConnection(new ServerConnection(schemaId, keyName, operationName, payloadJson));
		}
	}

	public void setEnabled(boolean value) throws Exception {
		if (handler != null) {
			handler.setActive(value);
		}
	}

	public void setPort(int value) throws Exception {
		if (handler != null) {
			handler.setPort(value);
		}
	}

	public void setTimeoutSeconds(int seconds) throws Exception {
		// Plain int multiplication: 20 seconds gives 20000 ms, but more than 2147483 seconds
		// overflows.
		int millis = seconds * 1000;
		// The poll interval is fixed at 1000 ms and keep-alive is always enabled, whatever the
		// timeout.
		int pollInterval = 1000;

		if (handler != null) {
			handler.setTimeout(millis);
			handler.setPollInterval(pollInterval);
			handler.setKeepAlive(true);
		}
	}

	/**
	 * The handler's licence check; it throws unless the product key holds the handler's feature.
	 */
	public void checkLicense(String productKey, String packer) throws Exception {
		handler.checkLicense(productKey, packer);
	}

	public void setMaxConnections(int value) throws Exception {
		if (handler != null) {
			handler.setMaxConnections(value);
		}
	}

	/**
	 * A null key throws NullPointerException. Verbosity must be an Integer and the log format a
	 * LogRotation, or the cast throws ClassCastException; a null value fails at toString() only
	 * when a handler exists.
	 */
	public void setProperty(String key, Object value) throws Exception {
		// log file and log format stay local to this instance; verbosity is also passed on
		if (key.equalsIgnoreCase(KEY_VERBOSITY)) {
			verbosity = (Integer)value;
		} else if (key.equalsIgnoreCase(KEY_LOG_FILE)) {
			logFile = (String)value;
			return;
		} else if (key.equalsIgnoreCase(KEY_LOG_FORMAT)) {
			logRotation = (LogRotation)value;
			return;
		}

		if (handler != null) {
			// properties sent to the protocol handler
			handler.setConfig(key, value.toString());
		}
	}

	/**
	 * Drops any running timer and all recorded access times before a new timer starts, so earlier
	 * ids are no longer tracked.
	 */
	public void setExpiryMinutes(int value) {
		expiryMinutes = value;

		if (cleanupTimer != null) {
			cleanupTimer.cancelTimer();
			cleanupTimer = null;
			lastAccess.clear();
		}

		if (value > 0) {
			cleanupTimer = new CancellableTimer();
			cleanupTimer.schedule(new PurgeTask(this), 0, 5000);
		}
	}

	public String getLogPath() {
		return buildLogFileName(logFile);
	}

	public void logInfo(String info) {
		String fileName = buildLogFileName(logFile);

		if (!StringUtil.isEmpty(fileName)) {
			Logger2 logger = Logger2.open(fileName, verbosity, null);
			logger.log(2, info);
			System.out.println(info);
		} else {
			System.out.println(info);
		}
	}

	public void logInfoFormatted(String name, int errorCode, String text, String[] params) {
		String formatted = text;

		if (params != null && params.length > 0) {
			formatted = StringUtil.format(text, params);
		}

		String fileName = buildLogFileName(logFile);

		if (!StringUtil.isEmpty(fileName)) {
			Logger2 logger = Logger2.open(fileName, verbosity, null);
			logger.log(2, "{0}", new String[] { formatted });
		} else {
			System.out.println(formatted);
		}
	}

	public void logError(String info) {
		String fileName = buildLogFileName(logFile);

		if (!StringUtil.isEmpty(fileName)) {
			Logger2 logger = Logger2.open(fileName, verbosity, null);
			logger.log(0, info);
			System.out.println(info);
		} else {
			System.out.println(info);
		}
	}

	public void logErrorFormatted(String name, int errorCode, String text, String[] params) {
		String formatted = text;

		if (params != null && params.length > 0) {
			formatted = StringUtil.format(text, params);
		}

		String fileName = buildLogFileName(logFile);

		if (!StringUtil.isEmpty(fileName)) {
			Logger2 logger = Logger2.open(fileName, verbosity, null);
			logger.log(0, "{0}", new String[] { formatted });
		} else {
			System.out.println(formatted);
		}
	}

	/**
	 * Negative bytes print unsigned, so {1, -1} gives " 0x1, 0xff". Output always starts with a
	 * space; null gives " (N/A)" and an empty array gives " ".
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();

		if (bytes == null) {
			sb.append(" (N/A)");
		} else {
			StringBuilder values = new StringBuilder();
			byte b;

			for (int stat = 0; stat < bytes.length; stat++) {
				b = bytes[stat];

				if (stat > 0) {
					values.append(", ");
				}

				values.append(String.format("0x%x", b));
			}

			sb.append(" ").append(values.toString());
		}

		return sb.toString();
	}

	// releases the entries whose last access is older than the expiry time
	void purgeExpired() {
		String[] keys;

		// Keys are copied under the lock, then each is rechecked under it, because another thread
		// may remove entries while release() runs.
		synchronized (lastAccess) {
			keys = new String[lastAccess.size()];
			Enumeration<String> enm = lastAccess.keys();

			for (int stat = 0; enm.hasMoreElements(); stat++) {
				keys[stat] = enm.nextElement();
			}
		}

		for (int stat = 0; stat < keys.length; stat++) {
			// A failure on one key is swallowed so the remaining keys are still examined.
			try {
				String key = keys[stat];
				boolean closeConnection = false;

				synchronized (lastAccess) {
					if (lastAccess.containsKey(key)) {
						Date lastAccessTime = lastAccess.get(key);
						// Truncated whole minutes with a strict comparison: at expiryMinutes 5, an
						// id idle 5 min 59 s stays and one idle 6 min is released.
						long minutesDiff = (((new Date()).getTime() - lastAccessTime.getTime()) / 1000 / 60);

						if (minutesDiff > expiryMinutes) {
							closeConnection = true;
						}
					}
				}

				if (closeConnection) {
					try {
						// Runs outside the lock; the entry is removed afterwards even if release()
						// throws.
						release(key);
					} finally {
						try {
							synchronized (lastAccess) {
								if (lastAccess.containsKey(key)) {
									lastAccess.remove(key);
								}
							}
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * An id is stamped with the current time only while the handler reports its session active;
	 * otherwise it is dropped, so nothing is kept without a handler.
	 */
	public void markAccessed(String id, boolean remove) {
		synchronized (lastAccess) {
			if (remove) {
				if (lastAccess.containsKey(id)) {
					lastAccess.remove(id);
				}
			} else if (!isTracked(id)) {
				if (lastAccess.containsKey(id)) {
					lastAccess.remove(id);
				}
			} else {
				lastAccess.put(id, new Date());
			}
		}
	}

	protected void sendNotification(String keyName, String notification) throws Exception {
		if (handler != null) {
			handler.sendNotification(keyName, notification);
		}
	}

	protected abstract void initialize() throws Exception;

	protected abstract String getConnectionString();

	protected abstract ProtocolFactory createFactory();

	/**
	 * The old handler is stopped with errors ignored. An unsupported protocol leaves handler null
	 * and throws with the protocol and server names.
	 */
	public void connect() throws ServiceException {
		if (handler != null) {
			try {
				handler.stop();
			} catch (Exception e) {
			}
		}

		handler = createFactory().create(protocol, eventSink);

		if (handler == null) {
			throw Messages.createError("", Messages.format(Messages.PROTOCOL_UNSUPPORTED, protocol, server), new Object[] {});
		}

		handler.setTraceListener(eventSink);
	}

	private boolean isTracked(String id) {
		if (handler != null) {
			return handler.isSessionActive(id);
		}

		return false;
	}

	private void release(String id) throws Exception {
		if (handler != null) {
			handler.release(id);
		}
	}

	/**
	 * Prefixing the directory of the absolute path makes relative log paths absolute against the
	 * working directory; if getBaseName() throws, the name part is empty.
	 */
	private String buildLogFileName(String fileName) {
		String[] monthsNames = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		String logPath = "";
		int year;
		int month;
		String monthName;
		int day;
		int week;
		String extension;

		if (!StringUtil.isEmpty(fileName)) {
			DateFormatter date = DateFormatter.getInstance();
			year = date.getYear();
			month = date.getMonth();
			// Indexed with month - 1, so month must be 1..12 or this throws
			// ArrayIndexOutOfBoundsException.
			monthName = monthsNames[month - 1];
			day = date.getDay();
			week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);

			File file = new File(fileName);

			String logName = "";

			try {
				logName = StringUtil.getBaseName(fileName);
			} catch (Exception e) {
			}

			logName = StringUtil.getDirectory(file.getAbsolutePath()) + File.separator + logName;

			extension = StringUtil.getExtension(fileName);

			if (logRotation == LogRotation.Daily) {
				logPath = StringUtil.format(DAILY_FILE_PATTERN, new String[] { logName + "", Integer.toString(year), Integer.toString(month), Integer.toString(day), extension });
			} else if (logRotation == LogRotation.Weekly) {
				logPath = StringUtil.format(WEEKLY_FILE_PATTERN, new String[] { logName, Integer.toString(week), extension });
			} else if (logRotation == LogRotation.Monthly) {
				logPath = StringUtil.format(MONTHLY_FILE_PATTERN, new String[] { logName, monthName, extension });
			} else {
				// Any other mode, including None, also uses the daily pattern.
				logPath = StringUtil.format(DAILY_FILE_PATTERN, new String[] { logName + "", Integer.toString(year), Integer.toString(month), Integer.toString(day), extension });
			}
		}

		return logPath;
	}
}
