package TelmeTec;

/**
 * Receives the connection's log messages.
 */
public interface LogSink {

	void write(String message);
}
