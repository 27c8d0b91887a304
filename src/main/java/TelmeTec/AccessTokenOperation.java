package TelmeTec;

import java.util.TreeMap;

/**
 * The token step of OAuth (GetOAuthAccessToken). Its input item holds the caller's checked
 * settings; OAuthConfigurator.applyOAuthOptions adds the connection's values and the defaults.
 * OAuth 2: a form POST to the token URL for the grant type CODE (AuthToken is the code; in App mode
 * without one the OAuthFlow gets it first), REFRESH (AuthToken or OAuthRefreshToken is the refresh
 * token), PASSWORD (the connection's User and Password) or CLIENT (client credentials); outputs
 * OAuthAccessToken, OAuthRefreshToken and ExpiresIn. OAuth 1.0: the request token (AuthToken,
 * AuthSecret) and the Verifier are exchanged, signed, for OAuthAccessToken and
 * OAuthAccessTokenSecret.
 */
public class AccessTokenOperation implements ConnectorProvider {

	@Override
	public void execute(ConnectorContext context) throws Exception {
		ConnectionProperties o = OAuthFlow.options(context);
		String grant = StringUtil.defaultIfNull(o.get("GrantType"), "").toUpperCase();
		String tokenUrl = o.get("access_token_url");
		if ((grant.equals("CODE") || grant.isEmpty()) && StringUtil.isEmpty(o.get("AuthToken")) && "App".equalsIgnoreCase(o.get("authmode"))) {
			AuthContext[] flow = context.beginFlow(new OAuthFlow(), o);
			for (String name : flow.length == 0 ? new String[0] : flow[0].findNames("oauth:*"))
				o.set(name.substring(6), flow[0].get(name));
		}
		if ("1.0".equals(o.get("version"))) {
			TreeMap<String, String> verifier = new TreeMap<String, String>();
			if (!StringUtil.isEmpty(o.get("Verifier")))
				verifier.put("oauth_verifier", o.get("Verifier"));
			AuthContext token = OAuthFlow.parseForm(OAuthFlow.post(o, tokenUrl, "", AuthHelper.signedHeader(OAuthFlow.signer(o, o.get("AuthToken"), o.get("AuthSecret")), "POST", tokenUrl, verifier)));
			context.setOutput("oauth:OAuthAccessToken", token.get("oauth_token"));
			context.setOutput("oauth:OAuthAccessTokenSecret", token.get("oauth_token_secret"));
			return;
		}
		StringBuilder form = new StringBuilder();
		if (grant.equals("REFRESH"))
			form.append("grant_type=refresh_token&refresh_token=").append(AuthHelper.encode(StringUtil.isEmpty(o.get("OAuthRefreshToken")) ? o.get("AuthToken") : o.get("OAuthRefreshToken")));
		else if (grant.equals("PASSWORD"))
			form.append("grant_type=password&username=").append(AuthHelper.encode(o.get("user"))).append("&password=").append(AuthHelper.encode(o.get("password")));
		else if (grant.equals("CLIENT"))
			form.append("grant_type=client_credentials");
		else
			form.append("grant_type=authorization_code&code=").append(AuthHelper.encode(o.get("AuthToken"))).append("&redirect_uri=").append(AuthHelper.encode(o.get("callback_url")));
		if (!StringUtil.isEmpty(o.get("client_id")))
			form.append("&client_id=").append(AuthHelper.encode(o.get("client_id")));
		if (!StringUtil.isEmpty(o.get("client_secret")))
			form.append("&client_secret=").append(AuthHelper.encode(o.get("client_secret")));
		String json = OAuthFlow.post(o, tokenUrl, form.append(OAuthFlow.extraParams(o)).toString(), null);
		context.setOutput("oauth:OAuthAccessToken", OAuthFlow.jsonValue(json, "access_token"));
		context.setOutput("oauth:OAuthRefreshToken", OAuthFlow.jsonValue(json, "refresh_token"));
		context.setOutput("oauth:ExpiresIn", OAuthFlow.jsonValue(json, "expires_in"));
	}
}
