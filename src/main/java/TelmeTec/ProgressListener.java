package TelmeTec;

/**
 * There are no default methods, so implementers must supply every notify* and on* callback.
 */
public interface ProgressListener
{
	public void notifyText(final String text);
	public void notifyStatus(final int code, final String message);
	public void notifyEvent(final String message, final int code, final String level);
	public void notifyData(final byte[] data, final boolean isLastRecord);
	public void notifyWarning(final int code, final String text);
	public void notifyError(final int code, final String text);
	public void notifyDone();
	public void notifyResult(final byte[] data, final String hints, final String name, final String value, final boolean[] enabledAttributesMask);


	/**
	 * Called on status changes.
	 * 
	 * @param status
	 *        The status code.
	 * @param message
	 *        Message text.
	 */
	public void onStatus( int status, String message );


	/**
	 * Called to send events.
	 * 
	 * @param eventType
	 *        One of the events.
	 * @param tableName
	 *        Name of the table involved.
	 * @param totalRows
	 *        Number of rows involved.
	 * @param message
	 *        Message text.
	 * @param errorFlag
	 *        true if there is an error condition.
	 */
	public void onEvent(
			int eventType,
			String tableName,
			int totalRows,
			String message,
			boolean errorFlag );
}
