package TelmeTec;

/**
 * A column: of a metadata table (its name, its place in a row, its type name and flag), or of a
 * result as the TDS COLMETADATA token describes it.
 */
public class ColumnDescriptor2
{
	public String name;
	public int position;
	public String typeName;
	public char flag;
	public byte type;
	public int length;
	public int scale;
	public int precision;
	public boolean nullable;
	public boolean writable;
	public boolean autoIncrement;

	public ColumnDescriptor2()
	{
	}

	public ColumnDescriptor2(String name, int position)
	{
		this(name, position, null, '\0');
	}

	public ColumnDescriptor2(String name, int position, String typeName, char flag)
	{
		this.name = name;
		this.position = position;
		this.typeName = typeName;
		this.flag = flag;
	}
}
