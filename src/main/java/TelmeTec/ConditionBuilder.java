package TelmeTec;

import java.util.TreeMap;

/** Collects per table the column conditions a plan can push down. */
public interface ConditionBuilder
{
	void addCondition(TableSource table, ColumnCondition column, FilterGroup filters, boolean having);

	/** The conditions of the table by column; at most limit of them when limit >= 0. */
	TreeMap<ColumnCondition, FilterGroup> getConditions(TableSource table, int limit) throws Exception;

	void clear();
}
