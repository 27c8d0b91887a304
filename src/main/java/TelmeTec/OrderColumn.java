package TelmeTec;

/** One column of a plan's ORDER BY. */
public class OrderColumn
{
	private final ColumnReference column;
	private final SortDirection direction;

	public OrderColumn(ColumnReference column, SortDirection direction)
	{
		this.column = column;
		this.direction = direction;
	}

	public ColumnReference getColumn()
	{
		return column;
	}

	public SortDirection getDirection()
	{
		return direction;
	}
}
