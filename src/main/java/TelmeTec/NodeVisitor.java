package TelmeTec;

import java.util.List;

/**
 * A node of a query plan's expression trees. A root node says what part of the query it stands
 * for (filter, HAVING, ORDER BY, GROUP BY, aggregate, join); a leaf has no children.
 */
public interface NodeVisitor
{
	/** The child nodes, or null for a leaf. */
	default List<ExpressionNode> getChildren()
	{
		return null;
	}

	boolean isConstant();

	default boolean isFilter()
	{
		return false;
	}

	default boolean isHaving()
	{
		return false;
	}

	default boolean isOrderBy()
	{
		return false;
	}

	default boolean isGroupBy()
	{
		return false;
	}

	default boolean isAggregate()
	{
		return false;
	}

	default boolean isJoin()
	{
		return false;
	}
}
