package TelmeTec;

/** A table column written with its table (table.column), as the parser builds it. */
public class SourceColumn extends TableColumn
{
	public SourceColumn(TableSource table, String name, String alias)
	{
		super(table, name, alias);
	}
}
