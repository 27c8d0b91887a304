/*
 * Copies connection properties into an OAuth context map under the key names that context uses,
 * after a bulk copy by DefaultPropertiesApplier. Optional values are written only when non-empty,
 * so an empty property leaves any earlier context entry as it was. The callback URL, both endpoint
 * URLs, the service URL and the version always get a value, falling back to fixed defaults. The
 * callback URL is the only entry that prefers values already in the context over the connection.
 */
package TelmeTec;

/**
 * Copies the OAuth settings of a connection into the OAuth context, filling in defaults.
 */

public class OAuthConfigurator {
  public static final String OAUTH_ACCESS_TOKEN = "OAuthAccessToken";
  public static final String OAUTH_CALLBACK_URL = "OAuthCallbackURL";

  public static final String OAUTH_CLIENT_ID = "OAuthClientId";
  public static final String OAUTH_CLIENT_SECRET = "OAuthClientSecret";
  public static final String VERSION = "Version";
  public static final String PERMISSIONS = "Permissions";
  public static final String OAUTH_ACCESS_TOKEN_URL = "OAuthAccessTokenURL";
  public static final String OAUTH_AUTHORIZATION_URL = "OAuthAuthorizationURL";
  public static final String OAUTH_VERSION = "OAuthVersion";
  public static final String URL = "Url";


  private OAuthConfigurator() {}

  public static void applyOAuthOptions(ConnectorContext consts, AbstractConnection con, AuthContext oAuth) throws OAuthException {
    // This runs first, so the explicit puts below override whatever it copied under the same keys.
    DefaultPropertiesApplier.populateConnectionProperties(oAuth, con);

    if (!StringUtil.isNullOrEmpty(con.getProperty(VERSION)))
      oAuth.put(VERSION, con.getProperty(VERSION));

    if (!StringUtil.isNullOrEmpty(con.getProperty("AuthScheme"))) {
      String authScheme = con.getProperty("authscheme");
      // The scheme is upper-cased before the check, so "kerberosDelegation" becomes "PROPRIETARY"
      // and "basic" is stored as "BASIC".
      authScheme = authScheme.toUpperCase();
      if (authScheme.equals("KERBEROSDELEGATION"))
        authScheme = "PROPRIETARY";

      oAuth.put("authscheme", authScheme);
    }

    if (!StringUtil.isNullOrEmpty(con.getProperty(OAUTH_ACCESS_TOKEN)))
      oAuth.put("AccessToken", con.getProperty(OAUTH_ACCESS_TOKEN));

    // The order is: context "CallbackUrl", then context "OAuthCallbackURL", then the connection
    // property, then a local default on port 33333.
    if (!StringUtil.isNullOrEmpty(oAuth.get("CallbackUrl")))
      oAuth.put("callback_url", oAuth.get("CallbackUrl"));
    else if (!StringUtil.isNullOrEmpty(oAuth.get(OAUTH_CALLBACK_URL)))
      oAuth.put("callback_url", oAuth.get(OAUTH_CALLBACK_URL));
    else if (!StringUtil.isNullOrEmpty(con.getProperty(OAUTH_CALLBACK_URL)))
      oAuth.put("callback_url", con.getProperty(OAUTH_CALLBACK_URL));
    else
      oAuth.put("callback_url", "http://localhost:33333");

    if (!StringUtil.isNullOrEmpty(con.getProperty(OAUTH_CLIENT_ID)))
      oAuth.put("client_id", con.getProperty(OAUTH_CLIENT_ID));

    if (!StringUtil.isNullOrEmpty(con.getProperty(OAUTH_CLIENT_SECRET)))
      oAuth.put("client_secret", con.getProperty(OAUTH_CLIENT_SECRET));

    // A missing or empty token URL falls back to a fixed endpoint, as the authorization URL and
    // service URL do below.
    if (!StringUtil.isNullOrEmpty(con.getProperty(OAUTH_ACCESS_TOKEN_URL)))
      oAuth.put("access_token_url", con.getProperty(OAUTH_ACCESS_TOKEN_URL));
    else
      oAuth.put("access_token_url", "https://login.microsoftonline.com/common/oauth2/token");

    if (!StringUtil.isNullOrEmpty(con.getProperty(OAUTH_AUTHORIZATION_URL)))
      oAuth.put("authorize_url", con.getProperty(OAUTH_AUTHORIZATION_URL));
    else
      oAuth.put("authorize_url", "https://login.microsoftonline.com/common/oauth2/authorize");

    if (!StringUtil.isNullOrEmpty(con.getProperty(URL)))
      oAuth.put("Url", con.getProperty(URL));
    else
      oAuth.put("Url", "https://graph.microsoft.com/v1.0/");

    // The connection's "OAuthVersion" fills the lower-case "version" key, which is separate from
    // the "Version" key copied above, and defaults to "2.0".
    if (!StringUtil.isNullOrEmpty(con.getProperty(OAUTH_VERSION)))
      oAuth.put("version", con.getProperty(OAUTH_VERSION));
    else
      oAuth.put("version", "2.0");
  }
}
