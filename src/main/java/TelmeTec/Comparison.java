package TelmeTec;

/**
 * left operator right. IN takes a Values list or a SubQuery on the right; LIKE may have an ESCAPE
 * character; CUSTOM keeps the operator text; FALSE stands for a condition that never holds.
 */
public class Comparison extends Condition implements ComparisonExpression
{
	private final Item left;
	private final ComparisonOperator operator;
	private final String customOperator;
	private final Item right;
	private final String escape;

	public Comparison(Item left, ComparisonOperator operator, Item right)
	{
		this(left, operator, null, right, null);
	}

	public Comparison(Item left, String customOperator, Item right)
	{
		this(left, ComparisonOperator.CUSTOM, customOperator, right, null);
	}

	public Comparison(Item left, ComparisonOperator operator, String customOperator, Item right)
	{
		this(left, operator, customOperator, right, null);
	}

	public Comparison(Item left, ComparisonOperator operator, String customOperator, Item right, String escape)
	{
		this.left = left;
		this.operator = operator;
		this.customOperator = customOperator;
		this.right = right;
		this.escape = escape;
	}

	@Override
	public Item getLeft()
	{
		return left;
	}

	@Override
	public Item getRight()
	{
		return right;
	}

	public ComparisonOperator getOperator()
	{
		return operator;
	}

	public String getCustomOperator()
	{
		return customOperator;
	}

	public String getEscape()
	{
		return escape;
	}

	/** The name of the first column of a sub-query on the right, else null. */
	public String getSubQueryColumnName()
	{
		if (!(right instanceof SubQuery) || ((SubQuery) right).getQuery().getColumns().size() == 0)
			return null;
		ColumnBase c = ((SubQuery) right).getQuery().getColumns().get(0);
		return c.hasAlias() ? c.getAlias() : c.getName();
	}

	@Override
	public ColumnSource getSubquery()
	{
		if (right instanceof SubQuery)
			return ((SubQuery) right).getQuery();
		return right instanceof Condition ? ((Condition) right).getSubquery() : null;
	}

	@Override
	public boolean isConstant()
	{
		return (left == null || left.isConstant()) && (right == null || right.isConstant());
	}

	@Override
	public void accept(StatementVisitor visitor) throws Exception
	{
		if (left != null)
			left.accept(visitor);
		if (right != null)
			right.accept(visitor);
	}

	/** The parenthesised value list of IN (a, b, ...). */
	public static class Values extends Item
	{
		private final TableRefs<Item> items;

		public Values(TableRefs<Item> items)
		{
			this.items = items;
		}

		public TableRefs<Item> getItems()
		{
			return items;
		}

		@Override
		public boolean isConstant()
		{
			for (Item i : items)
				if (!i.isConstant())
					return false;
			return true;
		}
	}
}
