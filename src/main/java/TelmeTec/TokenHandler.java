package TelmeTec;

/**
 * The OAuth credentials of a request, read from the auth item or from the operation's inputs: the
 * access token ("oauthaccesstoken", else "token") and, for OAuth 1.0 ("version"), the token secret
 * and the client id and secret that sign the request.
 */
public class TokenHandler {
	private String token = "";
	private String tokenSecret = "";
	private String clientId = "";
	private String clientSecret = "";
	private String version = "";

	public static TokenHandler forContext(AuthContext auth) {
		TokenHandler h = new TokenHandler();
		h.take(auth.get("oauthaccesstoken"), auth.get("token"), auth.get("OAuthAccessTokenSecret"), auth.get("OAuthClientID"), auth.get("OAuthClientSecret"), auth.get("version"));
		return h;
	}

	public void loadFrom(MetadataWriter context) {
		take(context.getProperty("oauthaccesstoken"), context.getProperty("token"), context.getProperty("OAuthAccessTokenSecret"), context.getProperty("OAuthClientID"), context.getProperty("OAuthClientSecret"), context.getProperty("version"));
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getVersion() {
		return version;
	}

	private void take(String accessToken, String plainToken, String secret, String id, String idSecret, String oauthVersion) {
		if (!StringUtil.isEmpty(accessToken))
			token = accessToken;
		else if (!StringUtil.isEmpty(plainToken))
			token = plainToken;
		tokenSecret = StringUtil.isEmpty(secret) ? tokenSecret : secret;
		clientId = StringUtil.isEmpty(id) ? clientId : id;
		clientSecret = StringUtil.isEmpty(idSecret) ? clientSecret : idSecret;
		version = StringUtil.isEmpty(oauthVersion) ? version : oauthVersion;
	}
}
