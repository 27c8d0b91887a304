package TelmeTec;

/**
 * Base of the operations that run one ODataService call with the inputs they are given: the
 * service is made on the operation's context with the version ("odataversion") and format
 * ("format") of the inputs.
 */
public abstract class ServiceOperation implements ConnectorProvider {
	protected ODataService open(ConnectorContext ctx) throws ODataException {
		ODataService service = new ODataService(ctx);
		service.setVersion(ctx.getProperty("odataversion"));
		if (!StringUtil.isEmpty(ctx.getProperty("format")))
			service.setFormat(ctx.getProperty("format"));
		return service;
	}
}
