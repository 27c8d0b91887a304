package TelmeTec;

import java.util.Hashtable;

/**
 * Hands a response to a parser: once the request has its answer, the handler gets the content
 * type, the charset, the OData version from the response headers and then the body text.
 */
public class BatchPartSender {
	private ResponseHandler handler;
	private HttpRequest request;
	private String charset = "utf-8";

	public BatchPartSender(ResponseHandler handler, HttpRequest request) {
		this.handler = handler;
		this.request = request;
	}

	/** attaches the handler to the request; the request calls back when its response is read */
	public void send(String charset) {
		this.charset = charset;
		request.setHandler(this);
	}

	void deliver(String contentType, Hashtable<String, String> headers, String body) throws ODataException {
		handler.setContentType(contentType);
		handler.setCharset(charset);
		String version = headers.get("odata-version");
		if (StringUtil.isEmpty(version))
			version = headers.get("dataserviceversion");
		if (!StringUtil.isEmpty(version))
			handler.onRootName(version);
		if (!handler.isFinished() && body != null)
			handler.setRawValue(body);
	}
}
