package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/** The planner columns that one table of a statement gives: select-list, condition and ordering leaves. */
public class ColumnGroup
{
	private final List<ColumnDef2> columns = new ArrayList<ColumnDef2>();

	public List<ColumnDef2> columns()
	{
		return columns;
	}
}
