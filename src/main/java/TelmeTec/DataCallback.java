package TelmeTec;

/**
 * Callback for reporting processed data and progress.
 */
public interface DataCallback
{

	/**
	 * Called to report on a processed chunk of data.
	 * 
	 * @param rowId
	 *        Row number.
	 * @param fieldName
	 *        Field name.
	 * @param newData
	 *        The processed data.
	 */
	public void onChunk( int rowId, String fieldName, byte[] newData );


	/**
	 * Called to report on processing progress.
	 * 
	 * @param percentage
	 *        The percentage complete.
	 */
	public void onStep( int percentage );

}
