package TelmeTec;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * One HTTP exchange on java.net.http.HttpClient. Headers are kept with lower-case names. Settings
 * (timeout in seconds, proxy_server/proxy_port, user/password with authscheme BASIC) come from the
 * connection item the request is made with. A status of 400 or more throws, but the response
 * body, content type and headers stay readable.
 */
public class HttpRequest {
	private static Hashtable<String, HttpClient> keepAliveClients = new Hashtable<String, HttpClient>();

	private Object settings;
	private String keepAliveId;
	private Hashtable<String, String> headers = new Hashtable<String, String>();
	private Hashtable<String, String> responseHeaders = new Hashtable<String, String>();
	private String url = "";
	private String body = "";
	private String responseContentType = null;
	private String responseBody = null;
	private byte[] responseBytes = new byte[0];
	private String statusLine = "";
	private String errorMessage = "";
	private BatchPartSender handler = null;

	public HttpRequest(Object settings, String keepAliveId) {
		this.settings = settings;
		this.keepAliveId = keepAliveId;
	}

	public HttpRequest(Object settings) {
		this(settings, null);
	}

	public void setHeader(String name, String value) {
		headers.put(name.toLowerCase(), value);
	}

	public Hashtable<String, String> getHeaders() {
		return headers;
	}

	public void setContentType(String contentType) {
		setHeader("content-type", contentType);
	}

	/** the content type of the response, null before one arrived */
	public String getContentType() {
		return responseContentType;
	}

	public void setAccept(String accept) {
		setHeader("accept", accept);
	}

	public void setAuthorization(String value) {
		setHeader("authorization", value);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTargetUrl(String url) {
		setUrl(url);
	}

	public void setBody(String body) {
		this.body = body == null ? "" : body;
	}

	public void setPostData(String data) {
		setBody(data);
	}

	public void addCookie(String name, String value) {
		String c = headers.get("cookie");
		setHeader("cookie", (c == null ? "" : c + "; ") + name + "=" + value);
	}

	void setHandler(BatchPartSender handler) {
		this.handler = handler;
	}

	/** sends a GET to the url set */
	public void execute() throws ODataException {
		perform("GET", url, false);
	}

	/** sends a POST with the body to the given url */
	public void send(String url) throws ODataException {
		perform("POST", url, true);
	}

	public String send() throws ODataException {
		return perform("POST", url, true);
	}

	public String get(String url) throws ODataException {
		return perform("GET", url, false);
	}

	public String post(String url) throws ODataException {
		return perform("POST", url, true);
	}

	public String put() throws ODataException {
		return perform("PUT", url, true);
	}

	public String patch() throws ODataException {
		return perform("PATCH", url, true);
	}

	public String delete(String url) throws ODataException {
		return perform("DELETE", url, false);
	}

	public String getResponseBody() {
		return responseBody;
	}

	public byte[] getResponseBytes() {
		return responseBytes;
	}

	public Hashtable<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public String getStatusLine() {
		return statusLine;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/** a request made with a keep-alive id leaves its connection open for the next one */
	public boolean isOpen() {
		return keepAliveId != null;
	}

	public void close() {
		if (keepAliveId != null)
			keepAliveClients.remove(keepAliveId);
	}

	private String perform(String method, String target, boolean withBody) throws ODataException {
		this.url = target;
		responseBody = null;
		responseContentType = null;
		responseHeaders.clear();
		try {
			java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(URI.create(target));
			int timeout = StringUtil.parseInt(setting("timeout"), 0);
			if (timeout > 0)
				b.timeout(Duration.ofSeconds(timeout));
			String user = setting("user");
			if (!StringUtil.isEmpty(user) && "BASIC".equalsIgnoreCase(StringUtil.defaultIfNull(setting("authscheme"), "BASIC")) && !headers.containsKey("authorization")) {
				String pair = user + ":" + StringUtil.defaultIfNull(setting("password"), "");
				b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
			}
			for (Map.Entry<String, String> h : headers.entrySet())
				b.header(h.getKey(), h.getValue());
			b.method(method, withBody ? java.net.http.HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8) : java.net.http.HttpRequest.BodyPublishers.noBody());
			HttpResponse<byte[]> r = client().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
			for (Map.Entry<String, List<String>> h : r.headers().map().entrySet())
				responseHeaders.put(h.getKey().toLowerCase(), String.join(", ", h.getValue()));
			responseContentType = responseHeaders.get("content-type");
			responseBytes = r.body();
			responseBody = StringUtil.decodeBytes(responseBytes, charsetOf(responseContentType));
			statusLine = "HTTP/1.1 " + r.statusCode() + " " + reason(r.statusCode());
			if (r.statusCode() >= 400) {
				errorMessage = r.statusCode() + " " + reason(r.statusCode());
				throw new ODataException("" + r.statusCode(), errorMessage);
			}
			if (handler != null)
				handler.deliver(responseContentType, responseHeaders, responseBody);
			return responseBody;
		}
		catch (ODataException e) {
			throw e;
		}
		catch (InterruptedException e) {
			throw new ODataException("http", "Interrupted.");
		}
		catch (Exception e) {
			errorMessage = StringUtil.exceptionText(e);
			throw new ODataException("http", errorMessage);
		}
	}

	private HttpClient client() {
		HttpClient c = keepAliveId == null ? null : keepAliveClients.get(keepAliveId);
		if (c == null) {
			HttpClient.Builder b = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
			int timeout = StringUtil.parseInt(setting("timeout"), 0);
			if (timeout > 0)
				b.connectTimeout(Duration.ofSeconds(timeout));
			if (!StringUtil.isEmpty(setting("proxy_server")))
				b.proxy(ProxySelector.of(new InetSocketAddress(setting("proxy_server"), StringUtil.parseInt(setting("proxy_port"), 80))));
			c = b.build();
			if (keepAliveId != null)
				keepAliveClients.put(keepAliveId, c);
		}
		return c;
	}

	/** reads a setting from the connection item, under its internal or its connection-string name */
	private String setting(String name) {
		String v = null;
		if (settings instanceof AuthContext)
			v = ((AuthContext)settings).getProperty(name);
		else if (settings instanceof PropertyHolder) {
			v = ((PropertyHolder)settings).getProperty(name);
			if (StringUtil.isEmpty(v))
				v = ((PropertyHolder)settings).getProperty(StringUtil.replace(name, "proxy_", "Proxy"));
		}
		return v;
	}

	private static String charsetOf(String contentType) {
		if (contentType != null && contentType.toLowerCase().contains("charset=")) {
			String cs = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8);
			return cs.replace("\"", "").split(";")[0].trim();
		}
		return "utf-8";
	}

	private static String reason(int status) {
		switch (status) {
		case 200: return "OK";
		case 201: return "Created";
		case 204: return "No Content";
		case 304: return "Not Modified";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 409: return "Conflict";
		case 412: return "Precondition Failed";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		default: return "";
		}
	}
}
