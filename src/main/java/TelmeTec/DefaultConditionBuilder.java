package TelmeTec;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Keeps the WHERE column conditions per table name; HAVING conditions are not pushed down. */
public class DefaultConditionBuilder implements ConditionBuilder
{
	private final Map<String, TreeMap<ColumnCondition, FilterGroup>> conditions = new HashMap<String, TreeMap<ColumnCondition, FilterGroup>>();

	@Override
	public void addCondition(TableSource table, ColumnCondition column, FilterGroup filters, boolean having)
	{
		if (having)
			return;
		String key = table.getName().toUpperCase();
		if (!conditions.containsKey(key))
			conditions.put(key, new TreeMap<ColumnCondition, FilterGroup>());
		TreeMap<ColumnCondition, FilterGroup> m = conditions.get(key);
		if (m.containsKey(column))
			m.get(column).addAll(filters);
		else
			m.put(column, filters);
	}

	@Override
	public TreeMap<ColumnCondition, FilterGroup> getConditions(TableSource table, int limit)
	{
		TreeMap<ColumnCondition, FilterGroup> m = conditions.get(table.getName().toUpperCase());
		TreeMap<ColumnCondition, FilterGroup> r = new TreeMap<ColumnCondition, FilterGroup>();
		if (m != null)
			for (Map.Entry<ColumnCondition, FilterGroup> e : m.entrySet())
				if (limit < 0 || r.size() < limit)
					r.put(e.getKey(), e.getValue());
		return r;
	}

	@Override
	public void clear()
	{
		conditions.clear();
	}
}
