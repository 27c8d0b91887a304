package TelmeTec;

/** A select-list column computed by an expression. */
public class ExprColumn extends ColumnBase implements ComputedColumn
{
	private final Item expression;

	public ExprColumn(String alias, ExprNode expression)
	{
		this(alias, (Item) expression);
	}

	protected ExprColumn(String alias, Item expression)
	{
		super(alias, null);
		setAlias(alias);
		this.expression = expression;
	}

	@Override
	public Item getExpression()
	{
		return expression;
	}

	@Override
	public boolean isConstant()
	{
		return expression.isConstant();
	}

	@Override
	public Result getValue()
	{
		return expression.getValue();
	}
}
