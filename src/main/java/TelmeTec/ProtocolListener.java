/*
 * Each callback returns void and carries connection ids, byte counts, query timings or status
 * codes. Connection ids are int in some callbacks and String in others, so an implementation has
 * to handle both forms.
 */
package TelmeTec;

/**
 * <p>
 * Represents a callback interface called when protocol events occur.
 * </p>
 *
 */
public interface ProtocolListener extends BaseListener {
	void onClose(int connectionId);

	void onDisconnect(int connectionId);

	void onProperty(String property, String value);

	void onClientConnected(String connectionId, int sockEnd, String remoteHost);

	void onDataSent(String connectionId, long total, long buffer, boolean len);

	void onDataReceived(int total, long buffer, int len, byte[] conn, boolean ret);

	void onTransactionStarted(long timeStamp, String connectionId);

	void onQueryExecuted(long timeStamp, String queryId, String sql, String userName, String message, String errorCode, long rowcount, long duration, String status);

	void onWarning(int statusCode, String message);

	void onError(int statusCode, String exceptionMessage);
}
