package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a metadata database, looked up by the table they describe.
 */
class MetadataIndex
{

	private final List<AuthContext> rows;

	private final String tableColumn;

	/**
	 * @param tableColumn the column of each row that names its table.
	 */
	public MetadataIndex(List<AuthContext> rows, String tableColumn)
	{
		this.rows = rows;
		this.tableColumn = tableColumn;
	}

	public List<AuthContext> getAllRows()
	{
		return rows;
	}

	/**
	 * Returns the rows of the table, matching its name without regard to case.
	 */
	public List<AuthContext> getRows(String tableName)
	{

		List<AuthContext> result = new ArrayList<AuthContext>();

		for (AuthContext row : rows)
		{
			if (tableName.equalsIgnoreCase(row.getValue(tableColumn)))
				result.add(row);
		}

		return result;

	}

}
