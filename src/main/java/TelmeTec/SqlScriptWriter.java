package TelmeTec;

/**
 * Interface for writing out table operations.
 * 
 */
public interface SqlScriptWriter
{
	/**
	 * Create a new table.
	 * @param name Table name.
	 */
	public void createTable( String name );


	/**
	 * Truncate an existing table.
	 * @param name Table name.
	 */
	public void truncateTable( String name );


	/**
	 * Add a column to an existing table.
	 * @param tableName Table name.
	 * @param columnName Column name.
	 * @param type Data type.
	 * @param isKey true if key column.
	 */
	public void addColumn(
			String tableName,
			String columnName,
			String type,
			boolean isKey );


	/**
	 * Drop a table.
	 * @param name Table name.
	 */
	public void dropTable( String name );


	/**
	 * Set the row limit.
	 * @param offset Rows to offset.
	 * @param limit The limit.
	 */
	public void setLimit( int offset, String limit );


	/**
	 * Add a data row to a table.
	 * @param table Table name.
	 * @param values List of values.
	 */
	public void insertRows( String table, String[] values );


	/**
	 * Rename a table.
	 * @param name Old name.
	 */
	public void renameTable( String name );


	/**
	 * Called to open the table data.
	 * @param tableName Table name.
	 */
	public void openTable( String tableName );


	/**
	 * Called to complete creating the table data.
	 * @param tableName Table name.
	 */
	public void closeTable( String tableName );


	/**
	 * Called to add an index to a table.
	 * @param tableName Name of the table.
	 * @param columnName Name of the column.
	 */
	public void addIndex( String tableName, String columnName );


	/**
	 * Called to update or modify an existing column.
	 * @param tableName Name of the table.
	 * @param columnName Name of the column.
	 * @param newType New column data type.
	 * @param keyFlag true if key column.
	 */
	public void updateColumn(
			String tableName,
			String columnName,
			String newType,
			boolean keyFlag );


	/**
	 * Called to remove an index.
	 * @param tableName Name of the table.
	 * @param columnName Name of the column.
	 */
	public void removeIndex( String tableName, String columnName );
}
