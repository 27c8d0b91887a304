package TelmeTec;

/**
 * Progress event listener interface.
 *
 */
public interface ProgressListener
{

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
