package TelmeTec;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SharePoint Online sign-in: ConnectionSettings asks it for the SPOIDCRL cookie when AuthScheme
 * is SharePointOnline. The user's name and password go to the security token service (default
 * https://login.microsoftonline.com/extSTS.srf, else the internal config SignInURL) in a
 * WS-Trust request for the site; the site's /_vti_bin/idcrl.svc/ turns the service token into the
 * SPOIDCRL cookie, which is returned as "SPOIDCRL=value".
 */
public class SharePointAuthenticator {
	public static final String DEFAULT_SIGN_IN_URL = "https://login.microsoftonline.com/extSTS.srf";

	public static String authenticate(String user, String password, String url, AuthContext settings) throws ODataException {
		URI site = URI.create(url);
		String root = site.getScheme() + "://" + site.getRawAuthority();
		HttpRequest sts = new HttpRequest(settings);
		sts.setContentType("application/soap+xml; charset=utf-8");
		sts.setBody("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\""
				+ " xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><s:Header>"
				+ "<a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
				+ "<a:To s:mustUnderstand=\"1\">" + StringUtil.escapeXml(signInUrl(settings)) + "</a:To>"
				+ "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<o:UsernameToken><o:Username>" + StringUtil.escapeXml(user) + "</o:Username><o:Password>" + StringUtil.escapeXml(password)
				+ "</o:Password></o:UsernameToken></o:Security></s:Header><s:Body>"
				+ "<t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
				+ "<a:EndpointReference><a:Address>" + StringUtil.escapeXml(root) + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
				+ "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
				+ "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
				+ "<t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType></t:RequestSecurityToken></s:Body></s:Envelope>");
		String token;
		try {
			token = element(sts.post(signInUrl(settings)), "BinarySecurityToken");
		}
		catch (ODataException e) {
			token = null;
		}
		if (StringUtil.isEmpty(token)) {
			String reason = element(StringUtil.defaultIfNull(sts.getResponseBody(), ""), "Text");
			throw new ODataException("SharePointOnline", "SharePoint Online sign-in failed: " + (StringUtil.isEmpty(reason) ? sts.getErrorMessage() : reason));
		}
		HttpRequest idcrl = new HttpRequest(settings);
		idcrl.setAuthorization("BPOSIDCRL " + token);
		idcrl.setHeader("X-IDCRL_ACCEPTED", "t");
		try {
			idcrl.get(root + "/_vti_bin/idcrl.svc/");
		}
		catch (ODataException e) {
			throw new ODataException("SharePointOnline", "SharePoint Online sign-in failed at the site: " + e.getMessage());
		}
		Matcher cookie = Pattern.compile("(?i)SPOIDCRL=([^;,]*)").matcher(StringUtil.defaultIfNull(idcrl.getResponseHeaders().get("set-cookie"), ""));
		if (!cookie.find())
			throw new ODataException("SharePointOnline", "The site gave no SPOIDCRL cookie.");
		return "SPOIDCRL=" + cookie.group(1);
	}

	/** the security token service: the internal config SignInURL (IntConfigSignInURL=...) or the default */
	private static String signInUrl(AuthContext settings) {
		for (int i = 0; i < settings.getValueCount("internalconfig"); i++) {
			String config = settings.getValue("internalconfig", i);
			if (config.toLowerCase().startsWith("signinurl="))
				return config.substring(10);
		}
		return DEFAULT_SIGN_IN_URL;
	}

	/** the text of the first element with this local name, XML entities decoded */
	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
		return m.find() ? StringUtil.unescapeXml(m.group(1)) : null;
	}
}
