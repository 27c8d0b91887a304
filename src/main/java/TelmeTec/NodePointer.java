package TelmeTec;

/** The place of a struct node: its store and offset. */
public class NodePointer
{
	public final DataStore store;
	public final int offset;

	public NodePointer(DataStore store, int offset)
	{
		this.store = store;
		this.offset = offset;
	}
}
