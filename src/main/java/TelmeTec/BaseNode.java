package TelmeTec;

/** A named planner node that hands its questions on to the visitor it wraps. */
public abstract class BaseNode
{
	private final String name;
	protected final NodeVisitor visitor;

	public BaseNode(String name, NodeVisitor visitor)
	{
		this.name = name;
		this.visitor = visitor;
	}

	public String getName()
	{
		return name;
	}

	/** The column the node stands for, or null. */
	protected abstract ColumnInfo getColumnInfo();
}
