/*
 * Sends pages over SNPP on a line protocol connection. Each public action goes through
 * executeAction, which lets only one action run at a time by checking and setting actionState
 * under lock and always clears it afterwards. Sending a page opens the connection if needed, with
 * LOGI and CALL after the first exchange, then issues PAGE, the message and SEND. Every command
 * passes through sendCommand, which reads replies until a final code. Logs, data and errors are
 * forwarded to the listener when it is a ClientListener.
 */
package TelmeTec;

public class SnppClient extends LineProtocolClient
{
	private int actionState = 0;
	private String pendingCommand = "";
	private String callId = "";
	private String loginId = "";
	private String message = "";
	private String pagerId = "";
	private boolean singleLine = false;
	private ClientListener listener = null;

	public SnppClient(Object listener, Object extensionObject)
	{
		super(listener, extensionObject);
		if (listener instanceof ClientListener)
			this.listener = (ClientListener)listener;

		setMessage(defaultMessage);
		setAutoConnect(true);
		try
		{
			// A failure to set the default port 444 is ignored, so construction still succeeds.
			setRemotePort(444);
		}
		catch (CryptoException ex)
		{
		}
		// clearFields leaves loginId and singleLine alone, so reset keeps them.
		clearFields();
	}

	@Override
	public void setListener(Object listener)
	{
		if (listener instanceof ClientListener)
			this.listener = (ClientListener)listener;
		super.setListener(listener);
	}

	@Override
	protected String getProperty(ProtocolProperty parameters)
	{
		if (parameters.isProperty("SingleLineMessage"))
		{
			if (parameters.isGet())
				return "" + singleLine;
			// Setting either property returns an empty string; unknown names go to the base class.
			singleLine = parameters.getBooleanValue();
		}
		else if (parameters.isProperty("LoginId"))
		{
			if (parameters.isGet())
				return loginId;
			loginId = parameters.getStringValue();
		}
		else
			return super.getProperty(parameters);
		return "";
	}

	public void connect()
		throws CryptoException
	{
		runAction(1);
	}

	@Override
	public void disconnect()
		throws CryptoException
	{
		runAction(2);
	}

	@Override
	public void reset()
		throws CryptoException
	{
		runAction(4);
	}

	public void send()
		throws CryptoException
	{
		runAction(3);
	}

	void sendCommand(String command)
		throws CryptoException
	{
		// A null command writes no log entry; openConnection sends null right after opening the
		// socket, before LOGI and CALL.
		if (command != null)
			onLog(0, command);
		writeLine(command, "\r\n");
		boolean flag = false;
		// 1xx and 214 replies are followed by more lines; 2xx, 3xx, 8xx and 9xx end the exchange
		for (;;)
		{
			onLog(1, lastResponse);
			if (lastResponse.length() > 0)
			{
				switch (lastResponse.charAt(0))
				{
					case 49:
						break;
					case 50:
						if (lastResponse.startsWith("214"))
							break;
						return;
					case 51:
					case 56:
					case 57:
						return;
					// Any other leading digit, as in a 550 reply, or an empty reply ends with
					// CryptoException 321 carrying the reply text.
					default:
						flag = true;
						break;
				}
			}
			else
				flag = true;
			if (flag)
				throw new CryptoException(321, "SNPP protocol error. " + lastResponse + ".");
			// This is reached only for 1xx and 214 replies; the loop then logs and checks
			// lastResponse again.
			discardResponse();
		}
	}

	private void sendPage()
		throws CryptoException
	{
		// An empty pagerId stops the page before any command is sent.
		if (pagerId.length() == 0)
			throw new CryptoException(324, "Please specify a pagerId.");
		sendCommand("PAGE " + pagerId);
		if (singleLine)
			sendCommand("MESS " + message);
		else
		{
			sendCommand("DATA");
			// The message is followed by CRLF and a line holding a single dot.
			sendCommand(message + "\r\n.");
		}
		sendCommand("SEND");
	}

	private void clearFields()
	{
		pagerId = "";
		message = "";
		callId = "";
		pendingCommand = "";
	}

	private void openConnection()
		throws CryptoException
	{
		if (!isConnected())
		{
			onLog(2, "Connecting to SNPP server.");
			openSocket();
			try
			{
				sendCommand((String)null);
				if (loginId.length() > 0)
					sendCommand("LOGI " + loginId);
				if (callId.length() > 0)
					sendCommand("CALL " + callId);
			}
			catch (CryptoException ex)
			{
				// If the opening exchange fails, the connection is closed, any close error is
				// dropped, and the original error is rethrown.
				try
				{
					closeConnection();
				}
				catch (CryptoException e)
				{
				}
				throw ex;
			}
		}
	}

	private void closeConnection()
		throws CryptoException
	{
		if (isConnected())
		{
			try
			{
				onLog(2, "Forcing disconnection from SNPP server.");
				sendCommand("QUIT");
			}
			finally
			{
				// The socket is closed even if QUIT fails.
				closeSocket(false);
			}
		}
	}

	public boolean isIdle()
	{
		return actionState == 0;
	}

	public void runAction(int value)
		throws CryptoException
	{
		executeAction(value);
	}

	private void executeAction(int value)
		throws CryptoException
	{
		// Action 0 resets directly, without the busy check or the lock.
		if (value == 0)
		{
			resetAction();
			return;
		}
		synchronized (lock)
		{
			if (actionState != 0)
				throw new CryptoException(323, "Busy performing current action.");
			prepareAction();
			actionState = value;
		}
		try
		{
			// 1 connects, 2 disconnects, 3 connects if needed and sends the page, 4 clears the
			// page fields, and 5 sends the pending command if there is one. Other values only mark
			// and then clear the busy state.
			switch (value)
			{
				case 1:
					openConnection();
					break;
				case 2:
					closeConnection();
					break;
				case 3:
					openConnection();
					sendPage();
					break;
				case 4:
					clearFields();
					break;
				case 5:
					if (pendingCommand.length() > 0)
						sendCommand(pendingCommand);
					break;
			}
		}
		finally
		{
			synchronized (lock)
			{
				try
				{
					if (responseInfo != null)
					{
						// When responseInfo reports code 201, the socket is disconnected and any
						// error from that is ignored.
						if (responseInfo.getCode() == 201)
						{
							try
							{
								disconnectSocket(false, false);
							}
							catch (CryptoException ex)
							{
							}
						}
						clearResponseInfo();
					}
				}
				finally
				{
					// This runs even if the cleanup above fails, so a failed action never leaves
					// the client busy.
					actionState = 0;
					notifyStateChanged();
				}
			}
		}
	}

	public String getLastResponse()
	{
		return getResponseText();
	}

	public void sendRawCommand(String text)
		throws CryptoException
	{
		try
		{
			writeRaw(text);
		}
		catch (CryptoException ex)
		{
			throw ex;
		}
	}

	public int getResponseCode()
	{
		return getStatusCode();
	}

	public void setTimeout(int value)
		throws CryptoException
	{
		setTimeoutValue(value);
	}

	public String getPagerId()
	{
		return pagerId;
	}

	public void setPagerId(String value)
	{
		pagerId = value != null ? value : "";
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String value)
	{
		message = value != null ? value : "";
	}

	public String getCallId()
	{
		return callId;
	}

	public void setCallId(String value)
	{
		callId = value != null ? value : "";
	}

	public void sendPendingCommand(String value)
		throws CryptoException
	{
		// A null or empty value makes action 5 send nothing.
		pendingCommand = value != null ? value : "";
		executeAction(5);
	}

	@Override
	public void onData(String extensionObject, int statusCode, String statusDescription, String response)
	{
		if (listener != null)
			listener.onData(extensionObject, statusCode, statusDescription);
	}

	@Override
	public void onConnected(int errorCode, String errorDescription)
	{
		if (errorCode == 0)
			onLog(2, "Connected.");
		else
			reportError(new CryptoException(322, "Error communicating with server."));
	}

	@Override
	public void onDisconnected(int errorCode, String errorDescription)
	{
		if (errorCode == 0)
			onLog(2, "Disconnected.");
		else
			reportError(new CryptoException(322, "Error communicating with server."));
	}

	@Override
	public void onLog(int level, String description)
	{
		if (listener != null)
			listener.onLog(level, description);
	}

	@Override
	public void onError(int errorCode, String errorDescription)
	{
		if (listener != null)
			listener.onError(errorCode, errorDescription);
	}
}
