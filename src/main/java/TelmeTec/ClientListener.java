package TelmeTec;

/**
 * Events of a line-protocol client: each reply the server sends (status code and text), log lines
 * and errors.
 */
public interface ClientListener
{
	void onData(String extensionObject, int statusCode, String statusDescription);

	void onLog(int level, String description);

	void onError(int errorCode, String errorDescription);
}
