package TelmeTec;

/**
 * A literal or a parameter marker (@name or ?). A parameter has a name and a position among the
 * markers and gets its value when bound.
 */
public class Field extends Item implements ExpressionNode
{
	private String name;
	private int type;
	private int position;
	private Result value;

	public Field(String name, int type, int position, Result value)
	{
		this.name = name;
		this.type = type;
		this.position = position;
		this.value = value;
	}

	/** A parameter marker such as "?" or "@name". */
	public Field(String name)
	{
		this(name, java.sql.Types.VARCHAR, -1, null);
	}

	/** A literal. */
	public Field(Result value)
	{
		this(null, sqlTypeOf(value), -1, value);
	}

	private static int sqlTypeOf(Result r)
	{
		switch (r == null ? Type.NULL : r.getType())
		{
		case NUMBER: return java.sql.Types.NUMERIC;
		case BOOLEAN: return java.sql.Types.BOOLEAN;
		case DATETIME: return java.sql.Types.TIMESTAMP;
		case NULL: return java.sql.Types.NULL;
		default: return java.sql.Types.VARCHAR;
		}
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return type;
	}

	public int getPosition()
	{
		return position;
	}

	/** True for a @name or ? marker; false for a literal or a @@system variable. */
	public boolean isParameter()
	{
		return name != null && !name.startsWith("@@");
	}

	@Override
	public Result getValue()
	{
		return value;
	}

	public Result getResult()
	{
		return value;
	}

	public void setValue(Result value)
	{
		this.value = value;
	}

	@Override
	public boolean isConstant()
	{
		return !isParameter() || value != null;
	}
}
