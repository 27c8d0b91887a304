package TelmeTec;

/** left AND / OR right. */
public class LogicalCondition extends Condition implements LogicalExpression
{
	private final Item left;
	private final LogicalOperator operator;
	private final Item right;

	public LogicalCondition(Item left, LogicalOperator operator, Item right)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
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

	public LogicalOperator getOperator()
	{
		return operator;
	}

	@Override
	public ColumnSource getSubquery()
	{
		ColumnSource q = left instanceof Condition ? ((Condition) left).getSubquery() : null;
		return q != null || !(right instanceof Condition) ? q : ((Condition) right).getSubquery();
	}

	@Override
	public void accept(StatementVisitor visitor) throws Exception
	{
		left.accept(visitor);
		right.accept(visitor);
	}
}
