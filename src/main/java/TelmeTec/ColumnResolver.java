package TelmeTec;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the select-list column of a derived table that an outer column names, and the column
 * descriptors built so far by their upper-cased "TABLE.NAME" or "NAME".
 */
public class ColumnResolver
{
	private static final ConcurrentHashMap<String, ColumnDescriptor> DESCRIPTORS = new ConcurrentHashMap<String, ColumnDescriptor>();

	/** Makes the descriptor findable by its qualified and by its plain upper-cased name. */
	static void register(ColumnDescriptor column)
	{
		if (column.name == null)
			return;
		if (column.tableName != null)
			DESCRIPTORS.put(StringUtils.normalizeIdentifier(column.tableName + "." + column.name, true), column);
		DESCRIPTORS.put(StringUtils.normalizeIdentifier(column.name, true), column);
	}

	/** The descriptor registered under the key; null when none is. */
	public static ColumnDescriptor findColumn(String key)
	{
		return key == null ? null : DESCRIPTORS.get(key);
	}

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
