package TelmeTec;

/** A select-list column holding a literal or parameter. */
public class FieldColumn extends ColumnBase implements ComputedColumn
{
	private final Field field;

	public FieldColumn(String alias, Field field)
	{
		super(alias, null);
		setAlias(alias);
		this.field = field;
	}

	@Override
	public Item getExpression()
	{
		return field;
	}

	@Override
	public boolean isConstant()
	{
		return field.isConstant();
	}

	@Override
	public Result getValue()
	{
		return field.getValue();
	}

	@Override
	public Object clone()
	{
		FieldColumn c = new FieldColumn(getAlias(), (Field) field.clone());
		c.copyFrom(this);
		return c;
	}
}
