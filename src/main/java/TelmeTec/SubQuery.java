package TelmeTec;

/** A parenthesised SELECT used as a value or in IN / EXISTS. */
public class SubQuery extends Item
{
	private final ColumnSource query;

	public SubQuery(ColumnSource query)
	{
		this.query = query;
	}

	public ColumnSource getQuery()
	{
		return query;
	}
}
