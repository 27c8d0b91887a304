package TelmeTec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import javax.net.ssl.SSLSocket;

/**
 * One client socket of a BaseServer: a reader thread that hands the received bytes to
 * onDataReceived, sending, and the server-side TLS upgrade of the open socket.
 */
public abstract class BaseSession {
	protected Object lock = new Object();
	protected String name;

	private BaseServer server;
	private Socket socket;
	private String id;
	private InputStream in;
	private OutputStream out;
	private volatile boolean active = false;
	int cid;

	public BaseSession(BaseServer server, Socket socket, String id, String name) {
		this.server = server;
		this.socket = socket;
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public boolean isActive() {
		return active;
	}

	public String getRemoteHost() {
		return (socket == null) ? "" : socket.getInetAddress().getHostAddress();
	}

	public int getRemotePort() {
		return (socket == null) ? 0 : socket.getPort();
	}

	public void send(byte[] data) throws IOException {
		OutputStream os = out;

		if (os == null) {
			throw new IOException(Messages.format(Messages.WRITE_BYTES_ERROR));
		}

		synchronized (os) {
			os.write(data);
			os.flush();
		}
	}

	/**
	 * Replaces the plain socket by a TLS socket over it, in server mode, and reports the cipher
	 * suite through onStatus once the handshake is done.
	 */
	public void startHandshake() throws Exception {
		ServerConnection connection = server.getConnection();

		if (connection == null) {
			throw new IOException(Messages.format(Messages.UNSUPPORTED_OPERATION));
		}

		SSLSocket ssl = (SSLSocket)connection.getContext().getSocketFactory().createSocket(socket, getRemoteHost(), getRemotePort(), true);
		ssl.setUseClientMode(false);
		ssl.setSoTimeout(server.getTimeout());
		ssl.startHandshake();
		ssl.setSoTimeout(server.getPollInterval());
		socket = ssl;
		in = ssl.getInputStream();
		out = ssl.getOutputStream();
		onStatus(1, ssl.getSession().getCipherSuite());
	}

	public void disconnect() {
		active = false;

		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Starts the reader thread. It first lets the session send what it has pending (the greeting),
	 * then reads until the socket closes or, without keep-alive, stays silent past the timeout.
	 */
	void begin() throws IOException {
		in = socket.getInputStream();
		out = socket.getOutputStream();
		active = true;
		Thread reader = new Thread(this::readLoop, "session-" + id + "-" + cid);
		reader.setDaemon(true);
		reader.start();
	}

	private void readLoop() {
		int status = 0;
		String message = "";
		long lastRead = System.currentTimeMillis();
		byte[] buf = new byte[16384];

		try {
			flushPending();

			while (active) {
				int n;

				try {
					n = in.read(buf);
				} catch (SocketTimeoutException e) {
					if (!server.isKeepAlive() && server.getTimeout() > 0 && System.currentTimeMillis() - lastRead > server.getTimeout()) {
						status = 1;
						message = Messages.format(Messages.TIMEOUT_MESSAGE);
						break;
					}

					continue;
				}

				if (n < 0) {
					break;
				}

				lastRead = System.currentTimeMillis();
				onDataReceived(Arrays.copyOf(buf, n), false);
			}
		} catch (Exception e) {
			if (active) {
				status = 1;
				message = CodecException.describe(e);
			}
		} finally {
			disconnect();
			server.sessionEnded(this);
			onDisconnect(status, message);
		}
	}

	public abstract void onStatus(int status, String identity);

	public abstract void flushPending();

	public abstract void onDataReceived(byte[] data, boolean flag);

	public abstract void onDisconnect(int status, String msg);
}
