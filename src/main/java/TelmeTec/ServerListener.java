package TelmeTec;

/**
 * The protocol handler that AbstractServer drives and ProtocolFactory creates.
 */
public interface ServerListener {
	void initialize() throws Exception;

	void stop() throws Exception;

	String getServerType();

	void setTraceListener(TraceListener listener);

	void setPort(int port) throws Exception;

	void setMaxConnections(int maxConnections) throws Exception;

	void setTimeout(int millis) throws Exception;

	void setPollInterval(int millis) throws Exception;

	void setKeepAlive(boolean value) throws Exception;

	void setActive(boolean flag) throws Exception;

	boolean isSessionActive(String id);

	void release(String id) throws Exception;

	void execute(String method) throws Exception;

	void addDatabase(String database, String host) throws Exception;

	void grantDatabase(String database, String host) throws Exception;

	void addVariable(String name, String value) throws Exception;

	void attachConnection(Object connection) throws Exception;

	void disconnect(int cid) throws Exception;

	void setConfig(String name, String value) throws Exception;

	void sendNotification(String keyName, String notification) throws Exception;

	void checkLicense(String productKey, String packer) throws Exception;
}
