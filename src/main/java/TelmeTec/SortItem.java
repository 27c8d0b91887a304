package TelmeTec;

/** One ORDER BY entry: the expression, its direction, NULLS FIRST/LAST and COLLATE name. */
public class SortItem implements OrderByItem, Cloneable
{
	private final Item expression;
	private final SortOrder direction;
	private final String nullOrdering;
	private final String collation;

	public SortItem(Item expression, SortOrder direction, String nullOrdering, String collation)
	{
		this.expression = expression;
		this.direction = direction == null ? SortOrder.Asc : direction;
		this.nullOrdering = nullOrdering;
		this.collation = collation;
	}

	@Override
	public Item getExpression()
	{
		return expression;
	}

	@Override
	public SortOrder getDirection()
	{
		return direction;
	}

	public String getNullOrdering()
	{
		return nullOrdering;
	}

	public String getCollation()
	{
		return collation;
	}
}
