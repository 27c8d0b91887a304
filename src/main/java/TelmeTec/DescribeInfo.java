package TelmeTec;

/** The table a result column is described from (a TableSource). */
public interface DescribeInfo
{
	String getTableName();

	String tableName();

	/** The join that follows the table, or null when it stands alone. */
	TableRef filter();
}
