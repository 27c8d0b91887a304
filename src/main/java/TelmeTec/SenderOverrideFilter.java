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

	@Override
	protected ColumnBase rewriteMessage(ColumnBase src) throws Exception
	{
		if (src instanceof SourceColumn && src.getSource() != null)
		{
			TableSource key = new TableSource(senderName, senderAddress, src.getCatalog(), src.getSource().getSchema());
			return new SourceColumn(key, src.getName(), src.getType(), src.getValue());
		}
		else
		{
			return super.rewriteMessage(src);
		}									
	}

	@Override
	protected TableSource rewriteKey(TableSource key) throws Exception
	{
		if (key != null && key.getQuery() == null)
		{
			return new TableSource(   	
				senderName, senderAddress,
				key.getCatalog(), key.getSchema(),
				key.getTable(), key.getAlias(),
				key.getQuery(), key.getOptions());
		}
		else
		{
			return super.rewriteKey(key);
		}
	}
}
