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

	/** The children of a planner column tree; ResultSetBuilder walks them. */
	default List children()
	{
		return getChildren();
	}

	/** The node above this one in its tree, null for a root. */
	default NodeVisitor parent()
	{
		return null;
	}

	/** The position of the tree's column in the select list. */
	default int order()
	{
		return 0;
	}

	default boolean isRoot()
	{
		return false;
	}

	default boolean isFlagged()
	{
		return false;
	}

	default boolean isHidden()
	{
		return false;
	}

	default boolean isSynthetic()
	{
		return false;
	}

	/** Takes the bound copy of a star column as a child; trees without star columns keep none. */
	default void attachChild(Node child, ColumnDef2 column)
	{
	}

	default String label()
	{
		return toString();
	}
}
