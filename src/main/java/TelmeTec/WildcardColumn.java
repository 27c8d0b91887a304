package TelmeTec;

/** * or table.* in a select list. */
public class WildcardColumn extends ColumnReference implements WildcardItem
{
	public WildcardColumn(TableSource table)
	{
		super(table, "*");
	}
}
