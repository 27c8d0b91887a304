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
		rewriteClauses(query.getFrom());
	}

	@Override
	protected ColumnBase rewriteColumn(TableColumn column) throws Exception
	{
		return column.getTable() != null ? column : new TableColumn(table, column.getName(), column.getAlias());
	}
}
