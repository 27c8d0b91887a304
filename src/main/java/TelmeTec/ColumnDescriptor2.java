package TelmeTec;

/** A column of a metadata table: its name, its place in a row, and its type. */
public class ColumnDescriptor2
{
	public final String name;
	public final int position;
	public final String type;
	public final char flag;

	public ColumnDescriptor2(String name, int position)
	{
		this(name, position, null, '\0');
	}

	public ColumnDescriptor2(String name, int position, String type, char flag)
	{
		this.name = name;
		this.position = position;
		this.type = type;
		this.flag = flag;
	}
}
