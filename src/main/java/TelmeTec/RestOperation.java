package TelmeTec;

import java.util.Hashtable;

/**
 * The base of the providers that write through a JSON REST service (Microsoft Graph). prepare
 * reads the operation's inputs into properties, and the statement's column values into values;
 * the subclass sets requestUrl and entityName. perform sends the request to requestUrl/entityName
 * with the connection's bearer token: a query is a GET whose "value" items are the rows; otherwise
 * a POST of the "postdata" property, or of the column values as a JSON object, whose reply (the
 * new entity) is written back as a row. The service's error message is the error's text.
 */
public class RestOperation {
	protected ConnectionProperties properties = null;
	protected AuthContext values = null;
	protected boolean isQuery = true;
	protected String requestUrl = "";
	protected String entityName = "";

	protected void prepare(ConnectorContext context) {
		properties = context.createProperties();
		StringUtils.copyInputs(context.getInputs(), properties, false);
		values = context.getInputs();
	}

	protected void perform(ConnectorContext context) throws ODataException {
		String url = requestUrl + (requestUrl.isEmpty() || requestUrl.endsWith("/") ? "" : "/") + entityName;
		HttpRequest request = new HttpRequest(properties);
		request.setAccept("application/json");
		AuthHelper.prepare(properties);
		TokenHandler token = TokenHandler.forContext(properties);
		if (!StringUtil.isEmpty(token.getToken()))
			request.setAuthorization(AuthHelper.buildHeader(token, isQuery ? "GET" : "POST", url));
		String reply;
		try {
			if (isQuery)
				reply = request.get(url);
			else {
				request.setContentType("application/json");
				request.setPostData(StringUtil.isEmpty(properties.get("postdata")) ? valuesJson() : properties.get("postdata"));
				reply = request.post(url);
			}
		}
		catch (ODataException e) {
			ResponseParser error = new ResponseParser(new ConnectorContext(null, null));
			error.parse(request.getResponseBody(), new Hashtable(), "/json/error/", true);
			String message = error.getRows().isEmpty() ? null : error.getRows().get(0).get("message");
			throw StringUtil.isEmpty(message) ? e : new ODataException(entityName, message);
		}
		ResponseParser parser = new ResponseParser(context);
		parser.pushAll = true;
		parser.setFlatten(false);
		parser.parse(reply, new Hashtable(), isQuery ? "/json/value/" : "/json/", true);
	}

	/** the column values (not the "@" inputs of the engine) as one JSON object */
	private String valuesJson() throws ODataException {
		try {
			JsonElement root = new JsonElement("json", null, JsonElement.OBJECT);
			for (String name : values.getNames())
				if (!name.startsWith("@"))
					root.addChild(values.get(name) == null ? new JsonElement(name, "null", JsonElement.NULL) : new JsonElement(name, values.get(name), JsonElement.STRING));
			StringBuilder sb = new StringBuilder();
			root.appendTo("", sb, false);
			return sb.toString();
		}
		catch (ApplicationException e) {
			throw new ODataException(entityName, e.getMessage());
		}
	}
}
