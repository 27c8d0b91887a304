package TelmeTec;

/**
 * Receives the log lines, notices and traced packets of a protocol server.
 */
public interface TraceListener {
	void onMessage(String source, int severity, String message);

	void onFlags(String source, int severity, boolean[] components);

	void onNotice(String source, int severity, String message);

	void onLog(String source, int severity, String message);

	void onDataIn(String source, byte[] data);

	void onDataOut(String source, byte[] data);

	void onTrace(int level, String source, int code, String message, Object request, Object response);
}
