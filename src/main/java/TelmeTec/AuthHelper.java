package TelmeTec;

/**
 * Builds the Authorization header of an OAuth 2 request from the token it holds.
 */
public class AuthHelper {
	/** makes the auth item carry its token under "oauthaccesstoken" */
	public static void prepare(AuthContext auth) {
		if (StringUtil.isEmpty(auth.get("oauthaccesstoken")) && !StringUtil.isEmpty(auth.get("token")))
			auth.set("oauthaccesstoken", auth.get("token"));
	}

	public static String buildHeader(TokenHandler handler, String method, String url) {
		return "Bearer " + handler.getToken();
	}
}
