package TelmeTec;

/** A cross-joined item; the rewriter keeps it as it is. */
public class CrossJoin extends Join
{
	public CrossJoin(Item item)
	{
		super(item);
	}
}
