package TelmeTec;

import java.util.Hashtable;

/**
 * Replaces the columns of a select that name a derived table (by its alias, the key of the
 * table) with the derived table's own columns, in the select list, WHERE, HAVING, GROUP BY and
 * ORDER BY.
 */
public class QueryExecutor extends QueryTreeVisitor
{
	private final Hashtable tables;

	public QueryExecutor(Hashtable tables)
	{
		this.tables = tables;
	}

	public void execute(GraphQuery query) throws Exception
	{
		ColumnSource m = query.getFrom();
		for (int i = 0; i < m.columns.size(); i++)
			m.columns.set(i, (ColumnBase) rewrite(m.columns.get(i)));
		rewriteClauses(m);
	}

	@Override
	protected ColumnBase rewriteColumn(TableColumn column) throws Exception
	{
		String t = column.getTableName() == null ? null : StringUtil.unquote(column.getTableName());
		TableRefs<ColumnBase> cols = t == null ? null : (TableRefs<ColumnBase>) tables.get(t);
		ColumnBase orig = ColumnResolver.findOriginal(column, cols);
		if (orig == null)
			return column;
		ColumnBase c = (ColumnBase) orig.clone();
		c.setAlias(column.hasAlias() ? column.getAlias() : column.getName());
		return c;
	}
}
