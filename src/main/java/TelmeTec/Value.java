package TelmeTec;

/** One row a table command has read: its column values in the order of the command's columns. */
public class Value
{
	private final Object[] values;

	public Value(Object row)
	{
		values = (Object[]) row;
	}

	public Object[] getValues()
	{
		return values;
	}
}
