package TelmeTec;

/** Points the table columns of an item at one table. */
public class TableRefRewriter extends QueryTreeVisitor
{
	private final TableSource table;

	public TableRefRewriter(TableSource table)
	{
		this.table = table;
	}

	public void setItem(Item item) throws Exception
	{
		rewrite(item);
	}

	@Override
	protected ColumnBase rewriteColumn(TableColumn column) throws Exception
	{
		return new TableColumn(table, column.getName(), column.getAlias());
	}
}
