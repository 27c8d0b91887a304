package TelmeTec;

/**
 * A statement parameter: name (with or without @), java.sql.Types code, value and position.
 */
public class Param
{
	private String name;
	private int type;
	private Object value;
	private int position = -1;

	public Param(String name, Object value)
	{
		this(name, java.sql.Types.VARCHAR, value);
	}

	public Param(String name, int type, Object value)
	{
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public Param(String name, int type, int position)
	{
		this.name = name;
		this.type = type;
		this.position = position;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public int getPosition()
	{
		return position;
	}

	public String getValueText()
	{
		return value == null ? null : value.toString();
	}
}
