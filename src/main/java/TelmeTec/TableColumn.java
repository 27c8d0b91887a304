package TelmeTec;

/** A table column as the parser and the result binding see it (the ColumnReference of the model). */
public class TableColumn extends ColumnReference
{
	public TableColumn(TableSource table, String name)
	{
		super(table, name);
	}

	public TableColumn(TableSource table, String name, String alias)
	{
		super(table, name, alias);
	}
}
