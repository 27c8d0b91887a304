package TelmeTec;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Threaded TCP server: listens on the port while enabled, accepts up to the maximum number of
 * connections and starts a session per socket. Events go to the onLog/onMessage/onNotice hooks.
 */
public abstract class BaseServer {
	protected Object syncLock;

	private int port = 3306;
	private int maxConnections = 25;
	private int timeout = 0;
	private int pollInterval = 1000;
	private boolean keepAlive = false;
	private ServerConnection connection;
	private ServerSocket serverSocket;
	private Hashtable<String, BaseSession> sessionTable = new Hashtable<String, BaseSession>();
	private ArrayList<BaseSession> live = new ArrayList<BaseSession>();
	private int connectionCount = 0;

	protected BaseServer(Object listener, Object lock) {
		syncLock = lock;
	}

	/**
	 * Opens the listening socket and starts the accept thread, or closes both and every session.
	 */
	public void enable(boolean value) throws CodecException {
		synchronized (syncLock) {
			if (value && serverSocket == null) {
				try {
					serverSocket = new ServerSocket(port);
				} catch (IOException e) {
					throw new CodecException(CodecException.describe(e));
				}

				ServerSocket listening = serverSocket;
				Thread acceptor = new Thread(() -> acceptLoop(listening), "accept-" + port);
				acceptor.setDaemon(true);
				acceptor.start();
			} else if (!value && serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
				}

				serverSocket = null;

				for (BaseSession session : liveSessions()) {
					session.disconnect();
				}
			}
		}
	}

	private void acceptLoop(ServerSocket listening) {
		while (!listening.isClosed()) {
			Socket socket;

			try {
				socket = listening.accept();
			} catch (IOException e) {
				if (!listening.isClosed()) {
					onMessage("", 1, CodecException.describe(e));
				}

				continue;
			}

			String ip = socket.getInetAddress().getHostAddress();
			onNotice(ip, 0, Messages.format(Messages.INCOMING_CONNECTION_LOG, ip, "" + socket.getPort()));

			try {
				if (liveSessions().size() >= maxConnections) {
					socket.close();
					onMessage(ip, 1, Messages.format("Too many connections."));
					continue;
				}

				socket.setSoTimeout(pollInterval);
				socket.setKeepAlive(keepAlive);
				BaseSession session = createSession(socket, ip);
				session.cid = ++connectionCount;
				sessionTable.put(session.getId(), session);

				synchronized (live) {
					live.add(session);
				}

				session.begin();
			} catch (Exception e) {
				onMessage(ip, 1, CodecException.describe(e));

				try {
					socket.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	public void stop() throws Exception {
		enable(false);
	}

	public void setPort(int port) throws CodecException {
		this.port = port;
	}

	public void setMaxConnections(int maxConnections) throws CodecException {
		this.maxConnections = maxConnections;
	}

	public void setActive(boolean flag) throws CodecException {
		enable(flag);
	}

	public void setTimeout(int millis) {
		timeout = millis;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setPollInterval(int millis) {
		pollInterval = millis;
	}

	public int getPollInterval() {
		return pollInterval;
	}

	public void setKeepAlive(boolean value) {
		keepAlive = value;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	/**
	 * Runs a "name=value" setting or a "name" query through configure.
	 */
	public void execute(String method) throws Exception {
		configure(new ConfigOption(method));
	}

	public Map<String, BaseSession> getSessions() {
		return sessionTable;
	}

	public void release(String id) throws Exception {
		BaseSession session = sessionTable.get(id);

		if (session != null) {
			session.disconnect();
		}
	}

	public void dropConnection(int cid) {
		for (BaseSession session : liveSessions()) {
			if (session.cid == cid) {
				session.disconnect();
			}
		}
	}

	public void sendNotification(String keyName, String notification) throws Exception {
		onNotice(keyName, 0, notification);
	}

	public ServerConnection getConnection() {
		return connection;
	}

	public void setConnection(ServerConnection connection) {
		this.connection = connection;
	}

	private ArrayList<BaseSession> liveSessions() {
		synchronized (live) {
			return new ArrayList<BaseSession>(live);
		}
	}

	/**
	 * Called by a session's reader thread when its socket is closed.
	 */
	void sessionEnded(BaseSession session) {
		synchronized (live) {
			live.remove(session);
		}
	}

	/**
	 * Drops a closed session from the id table, unless a newer session holds that id, and logs
	 * the reason it closed, if any.
	 */
	void onSessionClosed(String id, int status, String msg) {
		synchronized (sessionTable) {
			BaseSession session = sessionTable.get(id);

			if (session != null && !session.isActive()) {
				sessionTable.remove(id);
			}
		}

		if (!StringUtil.isEmpty(msg)) {
			onLog(id, status, msg);
		}
	}

	/**
	 * The base settings: Port, MaxConnections and Timeout. A query returns the value as text.
	 */
	protected String configure(ConfigOption request) {
		if (request.hasName("Port")) {
			if (request.isQuery())
				return port + "";
			port = Integer.parseInt(request.getValue());
		} else if (request.hasName("MaxConnections")) {
			if (request.isQuery())
				return maxConnections + "";
			maxConnections = Integer.parseInt(request.getValue());
		} else if (request.hasName("Timeout")) {
			if (request.isQuery())
				return timeout + "";
			timeout = Integer.parseInt(request.getValue());
		} else {
			throw new CodecException(Messages3.format("Unknown setting '{0}'.", new Object[] { request.getName() }));
		}

		return "";
	}

	protected abstract BaseSession createSession(Socket socket, String ipAddress);

	protected void onMessage(String source, int severity, String message) {
	}

	protected void onFlags(String source, int severity, boolean[] components) {
	}

	protected void onNotice(String source, int severity, String message) {
	}

	protected void onLog(String source, int severity, String message) {
	}
}
