package TelmeTec;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The authorization step of OAuth (GetOAuthAuthorizationURL). Its input item holds the caller's
 * checked settings; OAuthConfigurator.applyOAuthOptions adds the connection's values and the
 * defaults. It outputs the URL at which the user grants access: for OAuth 2 with
 * response_type=code, client_id, redirect_uri, scope (the Permissions property), state and the
 * OAuthParams; for OAuth 1.0 with the request token it first gets from the request token URL,
 * output as AuthToken and AuthSecret. In App mode (authmode App) it opens the URL with the
 * OAuthLaunchBrowserCmd and waits on the callback URL (default http://localhost:33333) for the
 * redirect, whose code it outputs as AuthToken (OAuth 1.0: Verifier).
 */
public class OAuthFlow implements ConnectorProvider {
	/** how long App mode waits for the redirect, in milliseconds */
	static int callbackTimeout = 300000;

	@Override
	public void execute(ConnectorContext context) throws Exception {
		ConnectionProperties o = options(context);
		boolean v1 = "1.0".equals(o.get("version"));
		String state = UUID.randomUUID().toString();
		StringBuilder url = new StringBuilder(o.get("authorize_url")).append(o.get("authorize_url").indexOf('?') < 0 ? '?' : '&');
		if (v1) {
			TreeMap<String, String> callback = new TreeMap<String, String>();
			callback.put("oauth_callback", o.get("callback_url"));
			String requestUrl = o.get("OAuthRequestTokenUrl");
			AuthContext token = parseForm(post(o, requestUrl, "", AuthHelper.signedHeader(signer(o, "", ""), "POST", requestUrl, callback)));
			url.append("oauth_token=").append(AuthHelper.encode(token.get("oauth_token")));
			context.setOutput("oauth:AuthToken", token.get("oauth_token"));
			context.setOutput("oauth:AuthSecret", token.get("oauth_token_secret"));
		}
		else {
			url.append("response_type=code&client_id=").append(AuthHelper.encode(o.get("client_id")));
			url.append("&redirect_uri=").append(AuthHelper.encode(o.get("callback_url")));
			Object connection = context.getAttribute("connection");
			String scope = connection == null ? null : ((AbstractConnection)connection).getProperty(OAuthConfigurator.PERMISSIONS);
			if (!StringUtil.isEmpty(scope))
				url.append("&scope=").append(AuthHelper.encode(scope));
			url.append("&state=").append(state).append(extraParams(o));
		}
		context.setOutput("oauth:URL", url.toString());
		if ("App".equalsIgnoreCase(o.get("authmode")))
			context.setOutput(v1 ? "oauth:Verifier" : "oauth:AuthToken", waitForRedirect(o, url.toString(), v1 ? null : state, v1 ? "oauth_verifier" : "code"));
	}

	/** the caller's item with the keys applyOAuthOptions fills; the caller's checked values stand first */
	static ConnectionProperties options(ConnectorContext context) throws Exception {
		ConnectionProperties o = new ConnectionProperties();
		o.copyFrom(context.getInputs());
		OAuthConfigurator.applyOAuthOptions(context, (AbstractConnection)context.getAttribute("connection"), o);
		String[][] callerKeys = { { "client_id", "OAuthClientId" }, { "client_secret", "OAuthClientSecret" },
				{ "access_token_url", "OAuthAccessTokenUrl" }, { "authorize_url", "OAuthAuthorizationUrl" } };
		for (String[] k : callerKeys) {
			if (!StringUtil.isEmpty(context.getInput(k[1])))
				o.set(k[0], context.getInput(k[1]));
		}
		return o;
	}

	/** the OAuthParams (OAuthParam:name items) as "&name=value" pairs */
	static String extraParams(AuthContext o) {
		StringBuilder sb = new StringBuilder();
		for (String name : o.findNames("OAuthParam:*"))
			sb.append('&').append(AuthHelper.encode(name.substring(11))).append('=').append(AuthHelper.encode(o.get(name)));
		return sb.toString();
	}

	/** signs OAuth 1.0 requests with the client and the given token */
	static TokenHandler signer(AuthContext o, String token, String secret) {
		ConnectionProperties keys = new ConnectionProperties();
		keys.set("OAuthClientID", o.get("client_id"));
		keys.set("OAuthClientSecret", o.get("client_secret"));
		keys.set("version", "1.0");
		keys.set("oauthaccesstoken", token);
		keys.set("OAuthAccessTokenSecret", secret);
		return TokenHandler.forContext(keys);
	}

	/** POSTs the form; an error answer becomes the service's message */
	static String post(AuthContext o, String url, String form, String authorization) throws ODataException {
		ConnectionProperties settings = new ConnectionProperties();
		settings.copyFrom(o);
		// the user's own credentials are a grant's values, not the request's sign-in
		settings.remove("user");
		HttpRequest req = new HttpRequest(settings);
		req.setContentType("application/x-www-form-urlencoded");
		if (authorization != null)
			req.setAuthorization(authorization);
		req.setBody(form);
		try {
			return req.post(url);
		}
		catch (ODataException e) {
			String body = StringUtil.defaultIfNull(req.getResponseBody(), "").trim();
			String message = body.startsWith("{") ? jsonValue(body, "error_description") : parseForm(body).get("oauth_problem");
			if (StringUtil.isEmpty(message) && body.startsWith("{"))
				message = jsonValue(body, "error");
			throw new ODataException("OAuth", StringUtil.isEmpty(message) ? e.getMessage() : message);
		}
	}

	/** a top-level value of a JSON object, unquoted */
	static String jsonValue(String json, String name) {
		JsonDocument doc = new JsonDocument();
		doc.load(json);
		doc.remove("/json/" + name);
		return StringUtil.unescapeJson(StringUtil.unquote(doc.getText()));
	}

	/** name=value pairs joined by '&', decoded */
	static AuthContext parseForm(String form) {
		ConnectionProperties values = new ConnectionProperties();
		for (String pair : StringUtil.defaultIfNull(form, "").trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.set(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	/** opens the URL and waits on the callback URL's port for the redirect carrying the named value */
	private static String waitForRedirect(AuthContext o, String url, String state, String name) throws Exception {
		URI callback = URI.create(o.get("callback_url"));
		try (ServerSocket server = new ServerSocket(callback.getPort() < 0 ? 80 : callback.getPort(), 5, InetAddress.getByName(callback.getHost()))) {
			server.setSoTimeout(callbackTimeout);
			openBrowser(o.get("launch_browser_cmd"), url);
			while (true) {
				try (Socket s = server.accept()) {
					String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
					String target = line == null ? "" : line.split(" ")[line.split(" ").length > 1 ? 1 : 0];
					AuthContext query = parseForm(target.indexOf('?') < 0 ? "" : target.substring(target.indexOf('?') + 1));
					boolean done = !StringUtil.isEmpty(query.get(name)) || !StringUtil.isEmpty(query.get("error"));
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n"
							+ (done ? "The authorization is done; this window may be closed." : "Waiting for the authorization.")).getBytes(StandardCharsets.UTF_8));
					if (!StringUtil.isEmpty(query.get("error")))
						throw new ODataException("GetOAuthAuthorizationURL", StringUtil.isEmpty(query.get("error_description")) ? query.get("error") : query.get("error_description"));
					if (done && state != null && !state.equals(query.get("state")))
						throw new ODataException("GetOAuthAuthorizationURL", "The state of the redirect does not match the request.");
					if (done)
						return query.get(name);
				}
			}
		}
		catch (SocketTimeoutException e) {
			throw new ODataException("GetOAuthAuthorizationURL", "No authorization came back to " + callback + ".");
		}
	}

	private static void openBrowser(String command, String url) throws Exception {
		if (StringUtil.isEmpty(command)) {
			if (!Desktop.isDesktopSupported())
				throw new ODataException("GetOAuthAuthorizationURL", "No browser can be opened here; set OAuthLaunchBrowserCmd or open " + url);
			Desktop.getDesktop().browse(URI.create(url));
			return;
		}
		List<String> args = new ArrayList<String>(List.of(command.trim().split("\\s+")));
		args.add(url);
		new ProcessBuilder(args).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
	}
}
