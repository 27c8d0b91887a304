package TelmeTec;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * STAND-IN for the sign-in services in front of an OData service, which can't be had here: an
 * OAuth 2 authorization server (POST /oauth2/token for the grants authorization_code,
 * refresh_token, password and client_credentials; GET /oauth2/authorize, which redirects to the
 * redirect_uri with a code and the state) and the SharePoint Online sign-in (POST /extSTS.srf, the
 * security token service, turns the user's name and password into a service token;
 * GET /_vti_bin/idcrl.svc/ turns that token into an SPOIDCRL cookie). One client (CLIENT_ID,
 * CLIENT_SECRET) and one user (USER, PASSWORD) are registered. With check on (start switch
 * "signin"), requests under /odata/ but the service document (the list of entity sets, which a
 * connection's test reads) need a bearer token or an SPOIDCRL cookie issued here.
 */
public class SignInService extends HttpServlet implements Filter {
	private static final long serialVersionUID = 1L;
	public static final String CLIENT_ID = "demo-client", CLIENT_SECRET = "demo-secret", USER = "alice@example.com", PASSWORD = "wonderland";
	/** whether the services started next refuse data requests without a token or cookie issued here */
	public static volatile boolean check = false;

	private final boolean checking = check;
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet(), refreshTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> serviceTokens = ConcurrentHashMap.newKeySet(), cookies = ConcurrentHashMap.newKeySet();
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();

	static void mount(ServletContextHandler context) {
		SignInService s = new SignInService();
		for (String path : new String[] { "/oauth2/*", "/extSTS.srf", "/_vti_bin/idcrl.svc/*" })
			context.addServlet(new ServletHolder(s), path);
		context.addFilter(new FilterHolder(s), "/odata/*", EnumSet.of(DispatcherType.REQUEST));
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getRequestURI();
		if (path.equals("/oauth2/token") && req.getMethod().equals("POST"))
			token(req, resp);
		else if (path.equals("/oauth2/authorize"))
			authorize(req, resp);
		else if (path.equals("/extSTS.srf") && req.getMethod().equals("POST"))
			signIn(req, resp);
		else if (path.startsWith("/_vti_bin/idcrl.svc")) {
			String auth = String.valueOf(req.getHeader("Authorization"));
			if (!auth.startsWith("BPOSIDCRL ") || !serviceTokens.contains(auth.substring(10))) {
				resp.sendError(401, "The service token is missing or not valid.");
				return;
			}
			String cookie = UUID.randomUUID().toString();
			cookies.add(cookie);
			resp.addHeader("Set-Cookie", "SPOIDCRL=" + cookie + "; path=/; HttpOnly");
		}
		else
			resp.sendError(404);
	}

	private void token(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String grant = String.valueOf(req.getParameter("grant_type"));
		String error = null;
		if ((!grant.equals("password") || req.getParameter("client_id") != null)
				&& (!CLIENT_ID.equals(req.getParameter("client_id")) || !CLIENT_SECRET.equals(req.getParameter("client_secret")))) {
			json(resp, 401, "{\"error\":\"invalid_client\",\"error_description\":\"The client id or client secret is not valid.\"}");
			return;
		}
		if (grant.equals("authorization_code")) {
			String redirect = codes.remove(String.valueOf(req.getParameter("code")));
			error = redirect == null || !redirect.equals(req.getParameter("redirect_uri")) ? "The authorization code is not valid for this redirect_uri." : null;
		}
		else if (grant.equals("refresh_token"))
			error = refreshTokens.contains(String.valueOf(req.getParameter("refresh_token"))) ? null : "The refresh token is not valid.";
		else if (grant.equals("password"))
			error = USER.equals(req.getParameter("username")) && PASSWORD.equals(req.getParameter("password")) ? null : "The user name or password is not valid.";
		else if (!grant.equals("client_credentials")) {
			json(resp, 400, "{\"error\":\"unsupported_grant_type\",\"error_description\":\"The grant type " + grant + " is not supported.\"}");
			return;
		}
		if (error != null) {
			json(resp, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"" + error + "\"}");
			return;
		}
		String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
		accessTokens.add(access);
		refreshTokens.add(refresh);
		json(resp, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + access + "\",\"expires_in\":3600,\"refresh_token\":\"" + refresh + "\"}");
	}

	private void authorize(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String redirect = req.getParameter("redirect_uri");
		if (!"code".equals(req.getParameter("response_type")) || !CLIENT_ID.equals(req.getParameter("client_id")) || redirect == null) {
			resp.sendError(400, "response_type=code, a known client_id and a redirect_uri are needed.");
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, redirect);
		String state = req.getParameter("state");
		resp.sendRedirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + (state == null ? "" : "&state=" + java.net.URLEncoder.encode(state, "UTF-8")));
	}

	private void signIn(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String body = new String(req.getInputStream().readAllBytes(), "UTF-8");
		resp.setContentType("application/soap+xml; charset=utf-8");
		String envelope = "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body>";
		if (!USER.equals(element(body, "Username")) || !PASSWORD.equals(element(body, "Password"))) {
			resp.setStatus(500);
			resp.getWriter().write(envelope + "<S:Fault><S:Code><S:Value>S:Sender</S:Value></S:Code><S:Reason><S:Text xml:lang=\"en-US\">The user name or password is not valid.</S:Text></S:Reason></S:Fault></S:Body></S:Envelope>");
			return;
		}
		String token = "t=" + UUID.randomUUID();
		serviceTokens.add(token);
		resp.getWriter().write(envelope + "<wst:RequestSecurityTokenResponse xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><wst:RequestedSecurityToken>"
				+ "<wsse:BinarySecurityToken xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" Id=\"Compact0\">" + token
				+ "</wsse:BinarySecurityToken></wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse></S:Body></S:Envelope>");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest)request;
		String auth = String.valueOf(req.getHeader("Authorization"));
		boolean allowed = !checking || req.getRequestURI().equals("/odata/") || (auth.regionMatches(true, 0, "Bearer ", 0, 7) && accessTokens.contains(auth.substring(7).trim()));
		for (Cookie c : req.getCookies() == null ? new Cookie[0] : req.getCookies())
			allowed |= c.getName().equals("SPOIDCRL") && cookies.contains(c.getValue());
		if (allowed)
			chain.doFilter(request, response);
		else
		{
			HttpServletResponse resp = (HttpServletResponse)response;
			resp.setStatus(401);
			resp.setContentType("application/xml");
			resp.getWriter().write("<error xmlns=\"http://docs.oasis-open.org/odata/ns/metadata\"><code>401</code><message>The access token or sign-in cookie is missing or not valid.</message></error>");
		}
	}

	@Override
	public void init(FilterConfig config) {
	}

	private static void json(HttpServletResponse resp, int status, String body) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/json");
		resp.getWriter().write(body);
	}

	/** the text of the first element with this local name */
	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : null;
	}
}
