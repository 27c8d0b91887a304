package TelmeTec;

import java.util.List;
import java.util.TreeMap;

/**
 * The planner's view of one statement: its column trees by group, the tables per index, and the
 * per-table clauses and parameters a table command sends to the source.
 */
public interface Context
{
	void setEnabled(boolean flag);

	boolean isEnabled();

	void setGroups(TreeMap<String, ColumnGroup> map, boolean hasFlag);

	void bind(DescribeInfo info, ColumnDescriptor[] d, int index) throws Exception;

	void setParams(List<Param> params);

	Schema getSchema();

	List<NodeVisitor> resolveColumns();

	List<NodeVisitor> getLeadingColumns();

	List<NodeVisitor> getTrailingColumns();

	int getVisibleCount();

	int getRowLimit();

	void setRowLimit(int max);

	int getOffset();

	void setOffset(int first);

	List<DescribeInfo> getLookups(int index);

	void setLookups(int index, List<DescribeInfo> l);

	void buildQuery(int index, int kind) throws Exception;

	String getWhere(DescribeInfo table) throws Exception;

	List<Param> getParams(DescribeInfo table);

	TreeMap<ColumnCondition, FilterGroup> getRanges(DescribeInfo table, int filterIndex) throws Exception;

	/** The WHERE, ORDER BY and LIMIT text for one table. */
	default String getClauses(TableSource table) throws Exception
	{
		return getWhere(table);
	}

	default List<Param> getParameters(TableSource table)
	{
		return getParams(table);
	}
}
