package TelmeTec;

/** column = value, of an UPDATE SET list or of an INSERT row. */
public class ColumnAssignment
{
	private final String name;
	private final Item value;

	public ColumnAssignment(String name, Item value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public Item getValue()
	{
		return value;
	}
}
