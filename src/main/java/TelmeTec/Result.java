package TelmeTec;

/**
 * A typed literal value: the value of a constant item or a bound parameter.
 */
public class Result
{
	private final Type type;
	private final Object value;

	public Result(Type type, Object value)
	{
		this.type = value == null ? Type.NULL : type;
		this.value = value;
	}

	/**
	 * A parameter value of the given java.sql.Types code; its text is also recorded in the first
	 * free slot of bound, when given.
	 */
	public Result(int sqlType, Object value, String[] bound)
	{
		this(typeOf(sqlType, value), value);
		for (int i = 0; bound != null && i < bound.length; i++)
			if (bound[i] == null)
			{
				bound[i] = value == null ? null : value.toString();
				break;
			}
	}

	public static Result empty()
	{
		return new Result(Type.NULL, null);
	}

	private static Type typeOf(int sqlType, Object value)
	{
		if (value instanceof Number)
			return Type.NUMBER;
		if (value instanceof Boolean)
			return Type.BOOLEAN;
		switch (sqlType)
		{
		case java.sql.Types.BIT: case java.sql.Types.BOOLEAN:
			return Type.BOOLEAN;
		case java.sql.Types.TINYINT: case java.sql.Types.SMALLINT: case java.sql.Types.INTEGER: case java.sql.Types.BIGINT:
		case java.sql.Types.FLOAT: case java.sql.Types.REAL: case java.sql.Types.DOUBLE: case java.sql.Types.NUMERIC: case java.sql.Types.DECIMAL:
			return Type.NUMBER;
		case java.sql.Types.DATE: case java.sql.Types.TIME: case java.sql.Types.TIMESTAMP:
			return Type.DATETIME;
		default:
			return Type.STRING;
		}
	}

	public Type getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		return value == null;
	}

	public String asString(String def)
	{
		return value == null ? def : value.toString();
	}

	public String getString(String def)
	{
		return asString(def);
	}

	public int asInt(int def)
	{
		if (value instanceof Number)
			return ((Number) value).intValue();
		try
		{
			return value == null ? def : (int) Double.parseDouble(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	public boolean asBoolean(boolean def)
	{
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value == null)
			return def;
		String s = value.toString().trim();
		if (s.equalsIgnoreCase("true") || s.equals("1"))
			return true;
		if (s.equalsIgnoreCase("false") || s.equals("0"))
			return false;
		return def;
	}

	@Override
	public String toString()
	{
		return value == null ? null : value.toString();
	}
}
