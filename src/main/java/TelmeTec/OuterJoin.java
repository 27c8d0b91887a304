package TelmeTec;

/** An outer-joined item; the rewriter keeps it as it is. */
public class OuterJoin extends Join
{
	public OuterJoin(Item item)
	{
		super(item);
	}
}
