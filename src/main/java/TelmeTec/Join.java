package TelmeTec;

/** A joined item of a query tree. */
public class Join extends Item
{
	private final Item item;

	public Join(Item item)
	{
		this.item = item;
	}

	public Item getItem()
	{
		return item;
	}
}
