package TelmeTec;

/**
 * Sends one entity: with method POST (or none) as an insert, with any other method ("@x-http-method",
 * such as MERGE or PATCH) as an update of the entity at "id".
 */
public class SearchRequest extends ServiceOperation {
	public void execute(ConnectorContext ctx) throws ODataException {
		String method = ctx.getProperty("@x-http-method");
		if (StringUtil.isEmpty(method) || method.equalsIgnoreCase("POST"))
			open(ctx).insert("");
		else
			open(ctx).update(method);
	}
}
