package TelmeTec;

public class SenderOverrideFilter extends SourceFilter
{
	/** Sender name to use. */
	private String senderName;

	/** Sender address to use. */
	private String senderAddress;

	/** Constructor.
	 * @param name the sender name to use.
	 * @param address the sender address to use.
	 */
	public SenderOverrideFilter(String name, String address)
	{
		senderName = name;
		senderAddress = address;
	}

	/**
	 * Only a SourceColumn that has a table gets its table rebuilt with the configured sender name
	 * and address; every other column goes to the base class.
	 */
	@Override
	protected ColumnBase rewriteMessage(ColumnBase src) throws Exception
	{
		if (src instanceof SourceColumn && src.getTable() != null)
		{
			TableSource key = new TableSource(senderName, senderAddress, src.getTable().getName(), src.getTable().getAlias());
			return new SourceColumn(key, src.getName(), src.getAlias());
		}
		else
		{
			return super.rewriteMessage(src);
		}									
	}

	@Override
	protected TableSource rewriteKey(TableSource key) throws Exception
	{
		// A null key or a key with a query goes to the base class. Otherwise the key keeps its
		// name, alias, join, nested table and table function.
		if (key != null && key.getQuery() == null)
		{
			return new TableSource(   	
				senderName, senderAddress,
				key.getName(), key.getAlias(),
				key.getJoin(), key.getNestedTable(),
				key.getQuery(), key.getTableFunction());
		}
		else
		{
			return super.rewriteKey(key);
		}
	}
}
