package TelmeTec;

/**
 * A TDS session option of the OptionTable: its name, its type and its current value.
 */
class SessionOption
{
	private String name;
	private DataTypes dataType;
	private Object value;

	public SessionOption(String name, DataTypes dataType)
	{
		this.name = name;
		this.dataType = dataType;
	}

	public String getName()
	{
		return name;
	}

	public DataTypes getDataType()
	{
		return dataType;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}
}
