package TelmeTec;

/**
 * Receives the log lines of a connection whose log goes to a "sinkevent://" target.
 */
public interface EventSink {

	void onLog(int level, String text);
}
