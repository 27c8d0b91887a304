package TelmeTec;

/** NOT operand. */
public class NotCondition extends Condition
{
	private final Item operand;

	public NotCondition(Item operand)
	{
		this.operand = operand;
	}

	public Item getOperand()
	{
		return operand;
	}

	@Override
	public ColumnSource getSubquery()
	{
		return operand instanceof Condition ? ((Condition) operand).getSubquery() : null;
	}

	@Override
	public void accept(StatementVisitor visitor) throws Exception
	{
		operand.accept(visitor);
	}
}
