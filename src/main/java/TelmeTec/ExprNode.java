package TelmeTec;

/** A binary operation, or a unary minus when left is null. */
public class ExprNode extends Item implements ExpressionNode
{
	private final OperatorType operator;
	private final Item left;
	private final Item right;

	public ExprNode(OperatorType operator, Item left, Item right)
	{
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public OperatorType getOperator()
	{
		return operator;
	}

	public Item getLeft()
	{
		return left;
	}

	public Item getRight()
	{
		return right;
	}

	@Override
	public boolean isConstant()
	{
		return (left == null || left.isConstant()) && right.isConstant();
	}

	/** Folds a constant operation: numbers by arithmetic, CONCAT and + on text by joining. */
	@Override
	public Result getValue()
	{
		if (!isConstant())
			return Result.empty();
		Result r = right.getValue();
		if (left == null)
			return r.isNull() ? r : new Result(Type.NUMBER, -Double.parseDouble(r.toString()));
		Result l = left.getValue();
		if (l.isNull() || r.isNull())
			return Result.empty();
		if (operator == OperatorType.CONCAT || l.getType() != Type.NUMBER || r.getType() != Type.NUMBER)
			return new Result(Type.STRING, l.toString() + r.toString());
		double a = Double.parseDouble(l.toString()), b = Double.parseDouble(r.toString()), v;
		switch (operator)
		{
		case PLUS: v = a + b; break;
		case MINUS: v = a - b; break;
		case MULTIPLY: v = a * b; break;
		case DIVIDE: v = a / b; break;
		default: v = a % b; break;
		}
		return new Result(Type.NUMBER, v == Math.rint(v) && !Double.isInfinite(v) ? (Object) Long.valueOf((long) v) : (Object) Double.valueOf(v));
	}

	@Override
	public void accept(StatementVisitor visitor) throws Exception
	{
		if (left != null)
			left.accept(visitor);
		right.accept(visitor);
	}
}
