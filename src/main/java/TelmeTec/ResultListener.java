package TelmeTec;

/**
 * Callback interface for tracing, notes and progress while records are processed.
 */
public interface ResultListener extends Listener{
	
	/**
	 * Fired when a message needs to be added to the
	 * tracing information.
	 * 
	 * @param category The message category
	 * @param text The message information.
	 */
	public void onMessage(int category, final String text) ;
	/**
	 * Fired when a note needs to be logged.
	 * 
	 * @param text The note text to log.
	 */
	public void onNote(final String text) ;
    
	/**
	 * Fired to report progress while records are processed.
	 * 
	 * @param current The number of records processed.
	 * @param total The total number of known records.
	 * @param rowNumber The current row number.
	 * @param cancel Indicates that this request should be cancelled at the 
	 * 	earliest opportunity.
	 */
	public void onProgress(long current, int total, int rowNumber, boolean[] cancel);
}
