package TelmeTec;

/** A select-list column whose value is a sub-query. */
public class SubQueryColumn extends ColumnBase
{
	private final SubQuery query;

	public SubQueryColumn(String alias, SubQuery query)
	{
		super(alias, null);
		setAlias(alias);
		this.query = query;
	}

	@Override
	public Item getExpression()
	{
		return query;
	}
}
