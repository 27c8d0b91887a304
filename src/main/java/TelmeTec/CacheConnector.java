package TelmeTec;

/**
 * Key columns of a source table for the bulk copy into the cache.
 */
class CacheConnector
{

	/**
	 * Returns the primary key columns of the table as a comma list, or "*" when it has none, so that
	 * the cache table is replaced instead of merged.
	 */
	public static String open(AbstractConnection connection, String tableName) throws Exception
	{

		ColumnList2 columns = connection.listColumns(null, null, tableName);
		StringBuilder keys = new StringBuilder();

		for (int i = 0; i < columns.getCount(); i++)
		{
			if (columns.isPrimaryKey(i))
				keys.append(keys.length() > 0 ? "," : "").append(columns.getColumnName(i));
		}

		return keys.length() > 0 ? keys.toString() : "*";

	}

}
