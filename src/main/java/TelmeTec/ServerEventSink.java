package TelmeTec;

/**
 * Routes the protocol server's events to the AbstractServer log, and marks each event's session
 * as accessed so that idle sessions can expire.
 */
public class ServerEventSink implements TraceListener {
	private AbstractServer server;

	public ServerEventSink(AbstractServer server) {
		this.server = server;
	}

	@Override
	public void onMessage(String source, int severity, String message) {
		server.markAccessed(source, false);
		server.logErrorFormatted(source, severity, message, null);
	}

	@Override
	public void onFlags(String source, int severity, boolean[] components) {
		server.markAccessed(source, false);
	}

	@Override
	public void onNotice(String source, int severity, String message) {
		server.markAccessed(source, false);
		server.logInfoFormatted(source, severity, message, null);
	}

	@Override
	public void onLog(String source, int severity, String message) {
		server.markAccessed(source, false);
		server.logInfoFormatted(source, severity, message, null);
	}

	@Override
	public void onDataIn(String source, byte[] data) {
		server.markAccessed(source, false);
	}

	@Override
	public void onDataOut(String source, byte[] data) {
		server.markAccessed(source, false);
	}

	@Override
	public void onTrace(int level, String source, int code, String message, Object request, Object response) {
		server.markAccessed(source, false);
		server.logInfoFormatted(source, code, message, null);
	}
}
