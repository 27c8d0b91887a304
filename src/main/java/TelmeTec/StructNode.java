package TelmeTec;

/** A fixed-size record at an offset of a data store, or held in fields when it has no store. */
public abstract class StructNode
{
	protected DataStore store;
	protected int offset;

	public StructNode(DataStore store, int offset)
	{
		this.store = store;
		this.offset = offset;
	}

	public StructNode()
	{
	}
}
