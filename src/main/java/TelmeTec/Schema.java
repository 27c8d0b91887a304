package TelmeTec;

import java.util.List;

/** The leaf columns a planner context publishes, by the table alias they read. */
public interface Schema
{
	List<ColumnDef2> getColumns(String alias);
}
