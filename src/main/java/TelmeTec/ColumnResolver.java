package TelmeTec;

/** Finds the select-list column of a derived table that an outer column names. */
public class ColumnResolver
{
	/** The column whose alias, else whose name, is the column's name; null when none is. */
	public static ColumnBase findOriginal(ColumnBase column, TableRefs<ColumnBase> columns)
	{
		if (columns == null)
			return null;
		for (ColumnBase c : columns)
			if (c.hasAlias() && c.getAlias().equalsIgnoreCase(column.getName()))
				return c;
		for (ColumnBase c : columns)
			if (!c.hasAlias() && c.getName() != null && c.getName().equalsIgnoreCase(column.getName()))
				return c;
		return null;
	}
}
