package TelmeTec;

/**
 * Deletes the entity at "id" (method from "@x-http-method", DELETE when none).
 */
public class ResultSink extends ServiceOperation {
	public void execute(ConnectorContext ctx) throws ODataException {
		String method = ctx.getProperty("@x-http-method");
		open(ctx).delete(StringUtil.isEmpty(method) || method.equalsIgnoreCase("POST") ? "" : method);
	}
}
