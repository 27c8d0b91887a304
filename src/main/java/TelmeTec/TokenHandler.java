package TelmeTec;

/**
 * The OAuth access token of a request, read from the auth item ("oauthaccesstoken", else
 * "token") or from the operation's inputs.
 */
public class TokenHandler {
	private String token = "";

	public static TokenHandler forContext(AuthContext auth) {
		TokenHandler h = new TokenHandler();
		h.take(auth.get("oauthaccesstoken"), auth.get("token"));
		return h;
	}

	public void loadFrom(MetadataWriter context) {
		take(context.getProperty("oauthaccesstoken"), context.getProperty("token"));
	}

	public String getToken() {
		return token;
	}

	private void take(String accessToken, String plainToken) {
		if (!StringUtil.isEmpty(accessToken))
			token = accessToken;
		else if (!StringUtil.isEmpty(plainToken))
			token = plainToken;
	}
}
