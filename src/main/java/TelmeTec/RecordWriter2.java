package TelmeTec;

/**
 * Receives column values of a row by column index, plus an update count.
 */
public interface RecordWriter2 {
	/**
	 * Stores the specified String value into the column at the specified index.
	 * 
	 * @param index	The index of the current column.
	 * @param value	The string value to store or null.
	 */
	public void setString(int index, final String value);
	/**
	 * Informs this writer that the specified column is a null value.
	 * 
	 * @param index	The index of the null column value.
	 */
	public void setNull(int index);
	
	/**
	 * Stores the specified binary data into the current column at the specified
	 * index.
	 * 
	 * @param index	The index of the current column.
	 * @param pos	The index of the first byte in data.
	 * @param len	The number of binary bytes.
	 * @param data		The byte array to store or null.
	 */
	public void setBinary(int index, long pos, int len, byte[] data);
	/**
	 * Stores the number of rows modified.
	 * 
	 * @param value		The number of rows modifed.
	 */
	public void setInt(final int value);
}
