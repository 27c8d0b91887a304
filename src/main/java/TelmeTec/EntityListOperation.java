package TelmeTec;

/**
 * Lists the entity sets, singletons and function imports of the service document; one row per
 * entry (href, name, kind, contenttype).
 */
public class EntityListOperation extends ServiceOperation {
	public void execute(ConnectorContext ctx) throws ODataException {
		open(ctx).fetchServiceDocument();
	}
}
