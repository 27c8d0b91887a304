package TelmeTec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A client of a line protocol over one TCP connection (java.net.Socket): commands are written as
 * lines, and each reply line starts with a three-digit status code. Every reply read is handed to
 * onData; subclasses override the on* events and getProperty.
 */
public class LineProtocolClient
{
	/** The status code and text of the last reply of the running action. */
	public static class ResponseInfo
	{
		private final int code;
		private final String text;

		ResponseInfo(int code, String text)
		{
			this.code = code;
			this.text = text;
		}

		public int getCode()
		{
			return code;
		}

		public String getText()
		{
			return text;
		}
	}

	protected String defaultMessage = "";
	protected String lastResponse = "";
	protected final Object lock = new Object();
	protected ResponseInfo responseInfo = null;
	private final Object extensionObject;
	private String remoteHost = "localhost";
	private int remotePort = 0;
	private int timeout = 60;
	private boolean autoConnect = false;
	private Socket socket = null;
	private BufferedReader reader = null;
	private Writer writer = null;

	public LineProtocolClient(Object listener, Object extensionObject)
	{
		this.extensionObject = extensionObject;
	}

	/** Events go to the overridden on* methods; the base keeps no listener of its own. */
	public void setListener(Object listener)
	{
	}

	/** Reads ("Name") or sets ("Name=Value") a property; a set returns "". */
	public String config(String setting)
		throws CryptoException
	{
		return getProperty(new ProtocolProperty(setting));
	}

	protected String getProperty(ProtocolProperty parameters)
		throws CryptoException
	{
		if (parameters.isProperty("RemoteHost"))
		{
			if (parameters.isGet())
				return remoteHost;
			setRemoteHost(parameters.getStringValue());
		}
		else if (parameters.isProperty("RemotePort"))
		{
			if (parameters.isGet())
				return "" + remotePort;
			setRemotePort(parameters.getIntValue());
		}
		else if (parameters.isProperty("Timeout"))
		{
			if (parameters.isGet())
				return "" + timeout;
			setTimeoutValue(parameters.getIntValue());
		}
		else
			throw new CryptoException(300, "Unknown configuration setting: " + parameters.getStringValue() + ".");
		return "";
	}

	public void setRemoteHost(String value)
		throws CryptoException
	{
		if (isConnected())
			throw new CryptoException(301, "Cannot change RemoteHost while connected.");
		remoteHost = value;
	}

	public void setRemotePort(int value)
		throws CryptoException
	{
		if (value < 0 || value > 65535)
			throw new CryptoException(302, "Invalid port number.");
		if (isConnected())
			throw new CryptoException(301, "Cannot change RemotePort while connected.");
		remotePort = value;
	}

	public int getRemotePort()
	{
		return remotePort;
	}

	/** With auto-connect, writing while disconnected opens the connection first. */
	public void setAutoConnect(boolean value)
	{
		autoConnect = value;
	}

	/** The connect and read timeout in seconds; 0 waits without limit. */
	public void setTimeoutValue(int value)
		throws CryptoException
	{
		if (value < 0)
			throw new CryptoException(303, "Invalid timeout value.");
		timeout = value;
	}

	public void disconnect()
		throws CryptoException
	{
		closeSocket(false);
	}

	public void reset()
		throws CryptoException
	{
		disconnectSocket(true, true);
		lastResponse = "";
		responseInfo = null;
	}

	public boolean isConnected()
	{
		return socket != null && !socket.isClosed();
	}

	protected void openSocket()
		throws CryptoException
	{
		try
		{
			Socket s = new Socket();
			s.connect(new InetSocketAddress(remoteHost, remotePort), timeout * 1000);
			s.setSoTimeout(timeout * 1000);
			socket = s;
			reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
		}
		catch (IOException e)
		{
			onConnected(322, CryptoException.describe(e));
			throw new CryptoException(322, "Error communicating with server: " + CryptoException.describe(e));
		}
		onConnected(0, "");
	}

	protected void closeSocket(boolean abort)
		throws CryptoException
	{
		disconnectSocket(abort, true);
	}

	/** Closes the connection; with notify the disconnection is reported to onDisconnected. */
	protected void disconnectSocket(boolean abort, boolean notify)
		throws CryptoException
	{
		if (socket == null)
			return;
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
		socket = null;
		reader = null;
		writer = null;
		if (notify)
			onDisconnected(0, "");
	}

	/** Writes a line (a null line writes nothing), then reads one reply into lastResponse. */
	protected void writeLine(String line, String eol)
		throws CryptoException
	{
		if (line != null)
			writeRaw(line + eol);
		discardResponse();
	}

	/** Reads the next reply line into lastResponse and hands it to onData. */
	protected void discardResponse()
		throws CryptoException
	{
		if (!isConnected())
			throw new CryptoException(320, "Not connected.");
		String line;
		try
		{
			line = reader.readLine();
		}
		catch (IOException e)
		{
			disconnectSocket(true, false);
			onDisconnected(322, CryptoException.describe(e));
			throw new CryptoException(322, "Error communicating with server: " + CryptoException.describe(e));
		}
		if (line == null)
		{
			disconnectSocket(true, true);
			throw new CryptoException(322, "Connection closed by the server.");
		}
		lastResponse = line;
		responseInfo = new ResponseInfo(getStatusCode(), line.length() > 4 ? line.substring(4) : "");
		onData(extensionObject == null ? null : extensionObject.toString(), responseInfo.getCode(), responseInfo.getText(), line);
	}

	protected void writeRaw(String text)
		throws CryptoException
	{
		if (!isConnected() && autoConnect)
			openSocket();
		if (!isConnected())
			throw new CryptoException(320, "Not connected.");
		try
		{
			writer.write(text);
			writer.flush();
		}
		catch (IOException e)
		{
			disconnectSocket(true, false);
			throw new CryptoException(322, "Error communicating with server: " + CryptoException.describe(e));
		}
	}

	protected void prepareAction()
	{
		responseInfo = null;
	}

	/** Interrupts the running action by dropping the connection. */
	protected void resetAction()
		throws CryptoException
	{
		disconnectSocket(true, true);
	}

	protected void clearResponseInfo()
	{
		responseInfo = null;
	}

	/** Wakes threads waiting on the lock for the client to become idle; called with the lock held. */
	protected void notifyStateChanged()
	{
		lock.notifyAll();
	}

	public String getResponseText()
	{
		return lastResponse;
	}

	/** The status code of the last reply, 0 when it starts with no three-digit code. */
	public int getStatusCode()
	{
		return lastResponse.length() >= 3 && lastResponse.substring(0, 3).chars().allMatch(Character::isDigit) ? Integer.parseInt(lastResponse.substring(0, 3)) : 0;
	}

	protected void reportError(CryptoException e)
	{
		onError(e.getCode(), e.getMessage());
	}

	public void onData(String extensionObject, int statusCode, String statusDescription, String response)
	{
	}

	public void onConnected(int errorCode, String errorDescription)
	{
	}

	public void onDisconnected(int errorCode, String errorDescription)
	{
	}

	public void onLog(int level, String description)
	{
	}

	public void onError(int errorCode, String errorDescription)
	{
	}
}
