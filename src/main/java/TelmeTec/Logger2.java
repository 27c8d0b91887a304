package TelmeTec;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Appends log lines to a file. Loggers are shared per file name, which is also the handle. A line
 * is written, and handed to the event sink if one is set, when its level is at most the
 * verbosity; write failures are ignored.
 */
public class Logger2 {
	private static Hashtable<String, Logger2> loggers = new Hashtable<String, Logger2>();

	private String fileName;
	private int verbosity;
	private EventSink eventSink;

	private Logger2(String fileName, int verbosity) {
		this.fileName = fileName;
		this.verbosity = verbosity;
	}

	public static Logger2 open(String fileName, int verbosity, Object maxSize) {
		synchronized (loggers) {
			Logger2 logger = loggers.get(fileName);

			if (logger == null) {
				logger = new Logger2(fileName, verbosity);
				loggers.put(fileName, logger);
			}

			logger.verbosity = verbosity;
			return logger;
		}
	}

	public static Logger2 forFile(String fileName) {
		return open(fileName, 1, null);
	}

	public static Logger2 forHandle(String handle) {
		return loggers.get(handle);
	}

	public static void close(String handle) {
		if (handle != null) {
			loggers.remove(handle);
		}
	}

	public void setEventSink(EventSink sink) {
		eventSink = sink;
	}

	public String getHandle() {
		return fileName;
	}

	public void write(int level, String text) {
		log(level, text);
	}

	public void log(int level, String format, String[] params) {
		log(level, StringUtil.format(format, params));
	}

	public synchronized void log(int level, String text) {
		if (level > verbosity) {
			return;
		}

		if (eventSink != null) {
			eventSink.onLog(level, text);
		}

		String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()) + "\t" + level + "\t" + text + System.lineSeparator();

		try (Writer out = new OutputStreamWriter(new FileOutputStream(fileName, true), StandardCharsets.UTF_8)) {
			out.write(line);
		} catch (Exception e) {
		}
	}
}
