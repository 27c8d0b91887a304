package TelmeTec;

/** An ORDER BY entry as the OData filter builder reads it. */
public interface OrderByItem
{
	Item getExpression();

	SortOrder getDirection();

	default boolean isDescending()
	{
		return getDirection() == SortOrder.Desc;
	}
}
