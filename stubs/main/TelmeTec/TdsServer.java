package TelmeTec;

import java.net.Socket;

/**
 * STAND-IN for the TDS (SQL Server protocol) remoting server, which this program does not hold.
 * ProtocolFactory creates it for the TDS protocol; it takes the settings but refuses to start with
 * the program's "protocol not supported" message, so no TDS client is ever served.
 */
public class TdsServer extends BaseServer implements ServerListener {
	private static Object LOCK = new Object();

	public TdsServer(TraceListener listener) {
		super(listener, LOCK);
	}

	@Override
	public void initialize() throws Exception {
		throw Messages.createError("", Messages.format(Messages.PROTOCOL_UNSUPPORTED, getServerType(), "TelmeTec"), new Object[0]);
	}

	@Override
	public String getServerType() {
		return ProtocolFactory.TDS_PROTOCOL;
	}

	@Override
	public void setTraceListener(TraceListener listener) {
	}

	@Override
	public boolean isSessionActive(String id) {
		return false;
	}

	@Override
	public void addDatabase(String database, String host) {
	}

	@Override
	public void grantDatabase(String database, String host) {
	}

	@Override
	public void addVariable(String name, String value) {
	}

	@Override
	public void attachConnection(Object connection) {
		setConnection((ServerConnection)connection);
	}

	@Override
	public void disconnect(int cid) {
		dropConnection(cid);
	}

	@Override
	public void setConfig(String name, String value) {
	}

	@Override
	public void checkLicense(String productKey, String packer) throws Exception {
		initialize();
	}

	@Override
	protected BaseSession createSession(Socket socket, String ipAddress) {
		return null;
	}
}
