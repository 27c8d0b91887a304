package TelmeTec;

/**
 * A result column as the TDS COLMETADATA token describes it.
 */
class ColumnDescriptor2
{
	public String name;
	public byte type;
	public int length;
	public int scale;
	public int precision;
	public boolean nullable;
	public boolean writable;
	public boolean autoIncrement;
}
