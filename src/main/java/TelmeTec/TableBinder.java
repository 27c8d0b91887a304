package TelmeTec;

/** Qualifies the unqualified columns of a select's WHERE, HAVING, GROUP BY and ORDER BY with one table. */
public class TableBinder extends QueryTreeVisitor
{
	private final TableSource table;

	public TableBinder(TableSource table)
	{
		this.table = table;
	}

	public void bind(GraphQuery query) throws Exception
	{
		ColumnSource m = query.getFrom();
		m.where = (Condition) rewrite(m.where);
		m.having = (Condition) rewrite(m.having);
		for (int i = 0; i < m.groupBy.size(); i++)
			m.groupBy.set(i, rewrite(m.groupBy.get(i)));
		for (int i = 0; i < m.orderBy.size(); i++)
		{
			SortItem s = m.orderBy.get(i);
			m.orderBy.set(i, new SortItem(rewrite(s.getExpression()), s.getDirection(), s.getNullOrdering(), s.getCollation()));
		}
	}

	@Override
	protected ColumnBase rewriteColumn(TableColumn column) throws Exception
	{
		return column.getTable() != null ? column : new TableColumn(table, column.getName(), column.getAlias());
	}
}
