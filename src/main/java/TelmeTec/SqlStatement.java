package TelmeTec;

/** The select a result set is built for, as the Cursor reads it. */
public interface SqlStatement
{
	TableRefs<ColumnBase> getColumns();

	/** True when the result names its columns table.column (several tables). */
	boolean isQualifiedNames();

	DescribeInfo getDescribeInfo();
}
