package TelmeTec;

/**
 * Reads $metadata; one row per entity set (its properties, keys and navigation properties).
 * The entity set named by "entityset", else by "tablename", is the only one written.
 */
public class EntitySchemaReader extends ServiceOperation {
	public void execute(ConnectorContext ctx) throws ODataException {
		if (StringUtil.isEmpty(ctx.getProperty("entityset")) && !StringUtil.isEmpty(ctx.getProperty("tablename")))
			ctx.getInputs().set("entityset", ctx.getProperty("tablename"));
		open(ctx).readFeed(true);
	}
}
