package TelmeTec;

/**
 * Runs one OData query (queryType "search" on the entity set, "id" on an entity URL, "entityhref"
 * on an entity set URL); one row per entity.
 */
public class EntitySearchOperation extends ServiceOperation {
	private String queryType;
	private String url;

	public EntitySearchOperation(String queryType, String url) {
		this.queryType = queryType;
		this.url = url;
	}

	public void execute(ConnectorContext ctx) throws ODataException {
		open(ctx).query(StringUtil.isEmpty(url) ? ctx.getProperty("url") : url, queryType, "GET");
	}
}
