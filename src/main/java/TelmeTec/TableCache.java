package TelmeTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Schema information of one connection string: tables, views and columns, each stored with the
 * time it was cached.
 */
class TableCache
{

	private static class Entry<T>
	{
		final T value;
		final long time = System.currentTimeMillis();

		Entry(T value)
		{
			this.value = value;
		}

		boolean isFresh(int seconds)
		{
			return System.currentTimeMillis() - time < seconds * 1000L;
		}
	}

	private Hashtable<String, Entry<TableInfo>> tables = new Hashtable<String, Entry<TableInfo>>();

	private Hashtable<String, Entry<TableInfo>> views = new Hashtable<String, Entry<TableInfo>>();

	private Hashtable<String, Entry<ColumnDescriptor[]>> columns = new Hashtable<String, Entry<ColumnDescriptor[]>>();

	public synchronized void putTable(String name, TableInfo table)
	{
		tables.put(name, new Entry<TableInfo>(table));
	}

	public synchronized void putView(String name, TableInfo view)
	{
		views.put(name, new Entry<TableInfo>(view));
	}

	public synchronized void putColumns(String tableName, ColumnDescriptor[] tableColumns)
	{
		columns.put(tableName, new Entry<ColumnDescriptor[]>(tableColumns));
	}

	public synchronized TableInfo getTable(String name, int seconds)
	{
		return fresh(tables.get(name), seconds);
	}

	public synchronized TableInfo getView(String name, int seconds)
	{
		return fresh(views.get(name), seconds);
	}

	public synchronized ColumnDescriptor[] getColumns(String tableName, int seconds)
	{
		return fresh(columns.get(tableName), seconds);
	}

	/**
	 * Returns the tables cached less than the given seconds ago, or null when there are none.
	 */
	public synchronized TableInfo[] getTables(int seconds)
	{
		return freshAll(tables, seconds);
	}

	public synchronized TableInfo[] getViews(int seconds)
	{
		return freshAll(views, seconds);
	}

	/**
	 * Removes the entries cached the given seconds ago or earlier.
	 */
	public synchronized void expire(int seconds)
	{

		for (Hashtable<String, ? extends Entry<?>> map : List.of(tables, views, columns))
		{
			for (Iterator<? extends Entry<?>> it = map.values().iterator(); it.hasNext(); )
			{
				if (!it.next().isFresh(seconds))
					it.remove();
			}
		}

	}

	private static <T> T fresh(Entry<T> entry, int seconds)
	{
		return entry != null && entry.isFresh(seconds) ? entry.value : null;
	}

	private static TableInfo[] freshAll(Hashtable<String, Entry<TableInfo>> map, int seconds)
	{

		List<TableInfo> result = new ArrayList<TableInfo>();

		for (Entry<TableInfo> entry : map.values())
		{
			if (entry.isFresh(seconds))
				result.add(entry.value);
		}

		return result.isEmpty() ? null : result.toArray(new TableInfo[0]);

	}

}
