package TelmeTec;

/** Helpers over the FROM sources of a select. */
public class JoinTables
{
	/** Adds the source and every table joined to it. */
	public static void addTable(TableRefs<TableSource> list, TableSource table)
	{
		if (table != null)
			list.addAll(table.chain());
	}

	/** The column of the list that the item names, or null. */
	public static ColumnBase findColumn(ColumnBase item, TableRefs<ColumnBase> columns)
	{
		return ColumnResolver.findOriginal(item, columns);
	}
}
