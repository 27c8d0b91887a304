package TelmeTec;

/** column [NOT] BETWEEN first AND second; the operator is "BETWEEN" or "NOT BETWEEN". */
public class ColumnPredicate extends Condition
{
	private final Item left;
	private final Item first;
	private final Item second;
	private final String operator;

	public ColumnPredicate(Item left, Item first, Item second, String operator)
	{
		this.left = left;
		this.first = first;
		this.second = second;
		this.operator = operator;
	}

	public Item getLeft()
	{
		return left;
	}

	public Item getFirstOperand()
	{
		return first;
	}

	public Item getSecondOperand()
	{
		return second;
	}

	public String getOperator()
	{
		return operator;
	}

	@Override
	public void accept(StatementVisitor visitor) throws Exception
	{
		left.accept(visitor);
		first.accept(visitor);
		second.accept(visitor);
	}
}
