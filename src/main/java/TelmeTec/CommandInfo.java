package TelmeTec;

/**
 * What a statement names besides its query: the table it writes into, that table's URL and the
 * catalog.
 */
class CommandInfo
{

	private final TableSource table;

	private final String url;

	private final String catalogName;

	public CommandInfo(TableSource table, String url, String catalogName)
	{
		this.table = table;
		this.url = url;
		this.catalogName = catalogName;
	}

	public TableSource getTable()
	{
		return table;
	}

	public String getUrl()
	{
		return url;
	}

	public String getCatalogName()
	{
		return catalogName;
	}

}
