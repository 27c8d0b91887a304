/*
 * Translates a connection's string properties into the property names an HTTP agent context
 * expects, and handles SharePoint Online sign-in through a persisted cookie.
 * applyConnectionSettings reads each key from the ConnectionContext and, when it is non-empty,
 * writes it to the AuthContext under the agent's own name; a few keys are combined or transformed
 * on the way. For SharePoint Online it calls resolveAuthCookie, which uses resolveAuthVersion and
 * computeExpiryMinutes to choose between signing in again and reusing a cookie. That cookie's
 * expiry, in minutes since the epoch, is kept back in the context. The instance fields form a
 * separate holder with plain getters and setters.
 */
package TelmeTec;

import java.util.Date;

//
// Connection property keys and their mapping onto the HTTP agent properties.
//

public class ConnectionSettings
{

	// Data Source connection stringkeys
	public final static String URL = "Url";
	public final static String PASSWORD = "Password";
	public final static String USER = "User";
	public final static String AUTH_SCHEME = "AuthScheme";
	public final static String OAUTH_CLIENT_ID = "OAuthClientId";
	public final static String OAUTH_CLIENT_SECRET = "OAuthClientSecret";
	public static final String USE_ID_URL = "UseIdUrl";
	public static final String KERBOS_SPN = "KerbosSPN";
	public static final String OAUTH_ACCESS_TOKEN_SECRET = "OAuthAccessTokenSecret";
	public static final String OAUTH_ACCESS_TOKEN = "OAuthAccessToken";
	public static final String CHARSET = "Charset";
	public static final String DATA_FORMAT = "DataFormat";
	public static final String ODATA_VERSION = "ODataVersion";
	public static final String CONTENT_TYPE = "ContentType";
	public static final String AUTH_COOKIE = "AuthCookie";
	public static final String NAVIGATE_FROM_URL = "NavigateFromURL";
	public static final String SP_COOKIE = "SPCookie";
	public static final String OAUTH_LAUNCH_BROWSER_CMD = "OAuthLaunchBrowserCmd";
	public static final String OAUTH_GRANT_TYPE = "OAuthGrantType";
	public static final String OAUTH_REFRESH_TOKEN_URL = "OAuthRefreshTokenURL";
	public static final String OAUTH_REQUEST_TOKEN_URL = "OAuthRequestTokenUrl";
	public static final String OAUTH_AUTHORIZATION_URL = "OAuthAuthorizationUrl";
	public static final String OAUTH_ACCESS_TOKEN_URL = "OAuthAccessTokenUrl";
	public static final String OAUTH_PARAMS = "OAuthParams";
	public static final String OAUTH_VERSION = "OAuthVersion";
	public static final String CALLBACK_URL = "CallbackUrl";
	public static final String SORT_COLUMNS = "SortColumns";
	public static final String USE_ETAGS = "UseEtags";
	public static final String CUSTOM_HEADERS = "CustomHeaders";
	public static final String CUSTOM_URL_PARAMS = "CustomUrlParams";
	public static final String COLLECTION_FORMAT = "CollectionFormat";
	public static final String SAP_CSRF_TOKEN = "_sapcsrftoken";
	public static final String SAP_COOKIE = "_sapcookie";
	public static final String DATE_FORMAT = "DateFormat";
	public static final String DATE_TIME_FORMAT = "DateTimeFormat";
	public static final String ALLOW_RESOURCE_URL = "AllowResourceUrl";
	public static final String USE_SIMPLE_NAMES = "UseSimpleNames";
	public static final String EXCLUDE_SELECT = "ExcludeSelect";
	public static final String COLUMN_SIZE = "ColumnSize";
	public static final String DEFAULT_COLUMN_SIZE = "DefaultColumnSize";
	public static final String COLLECTION_FILTER_MODE = "CollectioFilterMode";
	public static final String USE_LOWERCASE_FOR_BEARER_TOKEN = "UseLowercaseForBearerToken";
	public static final String CONTINUE_ON_ERROR = "ContinueOnError";
	
	
	// persistence collections
	public static final String DETECTED_DATA_FORMAT = "_DetectedDataFormat";
	public static boolean PRIMARY_FLAG = true;
	public static boolean SECONDARY_FLAG = true;
	/**
	 * PERSIST_COOKIE and PERSIST_EXPIRES are written into the ConnectionContext by
	 * resolveAuthCookie and read back by resolveAuthVersion on later calls, while
	 * PERSIST_DETECTED_ODATA_VERSION is read from the context and written to the agent properties.
	 */
	public static String PERSIST_DETECTED_ODATA_VERSION = "_persist_detectedodataversion";
	public static String PERSIST_COOKIE = "_persist_cookie";
	public static String PERSIST_EXPIRES_IN = "_persist_expiresin";
	public static String PERSIST_EXPIRES = "_persist_expires";
	
	/**
	 * Fills cps from ctx, copying only non-empty context values, so an absent key leaves whatever
	 * cps already holds. Throws ConnectionException on a malformed OAuthParams entry, or when
	 * SharePoint Online is chosen without both a user and a password.
	 */
	public static void applyConnectionSettings(MetadataWriter writer, AuthContext cps, ConnectionContext ctx) throws ConnectionException
	{
		cps.setProperty("UseHttpKeepAlive", "true");
		
		// Runs before the explicit mappings, so a key it sets is overwritten below when the
		// context has a non-empty value for it; url is the exception, since the context URL is
		// copied only when cps has none.
		DefaultPropertiesApplier.populateConnectionProperties(cps, ctx);
		
		// These locals keep the URL, credentials and SAP header text for the SharePoint Online
		// step at the end; they stay empty when the matching keys are absent.
		boolean SPOnline_flag = false;
		String url = "";
		String user = "";
		String pwd = "";
		String custHdr = "";
		
		// The URL goes to both url and baseurl with its case unchanged; only the local copy is
		// lowercased, and that copy is what SharePoint sign-in receives.
		if (!StringUtils.isEmpty(ctx.getProperty(URL)) && StringUtils.isEmpty(cps.getProperty("url")))
		{
			url = ctx.getProperty(URL);
			cps.setProperty("url", url);
			cps.setProperty("baseurl", url);
			url = url.toLowerCase();
		}

		if(!StringUtils.isEmpty(ctx.getProperty(PASSWORD)))
		{
			pwd = ctx.getProperty(PASSWORD);
			cps.setProperty("password", pwd);
		}
		
		if (!StringUtils.isEmpty(ctx.getProperty(USER)))
		{
			user = ctx.getProperty(USER);
			cps.setProperty("user", user);
		}
		
		if (!StringUtils.isEmpty(ctx.getProperty(AUTH_SCHEME)))
		{
			// The comparison ignores case, so 'SharePointOnline' also takes this branch; any other
			// scheme is passed through unchanged.
			if (ctx.getProperty(AUTH_SCHEME).equalsIgnoreCase("SHAREPOINTONLINE"))
			{
				// SharePoint Online authenticates through a cookie header,
				// so the agent itself gets no auth scheme
				SPOnline_flag = true;
				
				cps.setProperty("authscheme", "NONE");
				
				
			}
			else
			{
				cps.setProperty("authscheme", ctx.getProperty(AUTH_SCHEME));
			}
			
		}
		if (!StringUtils.isEmpty(ctx.getProperty(USE_ID_URL)))
		{
			// The value is inverted: UseIdUrl=true gives useprimarykeys=false and UseIdUrl=false
			// gives true, with the text read through StringUtils.toBoolean and a false default.
			cps.setProperty("useprimarykeys", "" + !StringUtils.toBoolean(ctx.getProperty(USE_ID_URL), false));
		}
		if (!StringUtils.isEmpty(ctx.getProperty(KERBOS_SPN)))
		{
			//service principal name used for kerberos
			cps.setProperty("kerberosspn", ctx.getProperty(KERBOS_SPN));
		}
		if (!StringUtils.isEmpty(ctx.getProperty(CHARSET)))
		{
			cps.setProperty("charset", ctx.getProperty(CHARSET));
		}
		// An explicit DataFormat wins, then a format stored earlier under _DetectedDataFormat;
		// with neither, format is not set here.
		if (!StringUtils.isEmpty(ctx.getProperty(DATA_FORMAT)))
		{
			cps.setProperty("format", ctx.getProperty(DATA_FORMAT));
		}
		else if (!StringUtils.isEmpty(ctx.getProperty(DETECTED_DATA_FORMAT)))
		{
			cps.setProperty("format", ctx.getProperty(DETECTED_DATA_FORMAT));
		}

		// Three-way choice: an explicit version other than AUTO (any case) is used and also stored
		// under the persisted key; otherwise a previously persisted version; otherwise auto. For
		// example, ODataVersion=auto with a persisted 4.0 gives odataversion=4.0.
		if (!StringUtils.isEmpty(ctx.getProperty(ODATA_VERSION)) && !ctx.getProperty(ODATA_VERSION).toUpperCase().equals("AUTO"))
		{
			// if explicit version 
			cps.setProperty("odataversion", ctx.getProperty(ODATA_VERSION));
			
			// set ODATA version to be persistent
			cps.setProperty("_persist_detectedodataversion", ctx.getProperty(ODATA_VERSION));
		}
		else if (!StringUtils.isEmpty(ctx.getProperty(PERSIST_DETECTED_ODATA_VERSION)))
		{
			// if version cached persisted
			cps.setProperty("odataversion", ctx.getProperty(PERSIST_DETECTED_ODATA_VERSION));
		}
		else
		{
			// default 'auto' detect
			cps.setProperty("odataversion", "auto");
		}
		

		
		//
		// Oauth properties
		//

		if (!StringUtils.isEmpty(ctx.getProperty(OAUTH_ACCESS_TOKEN)))
		{
			cps.setProperty("OAuthAccessToken", ctx.getProperty(OAUTH_ACCESS_TOKEN));
		}		
		
		if (!StringUtils.isEmpty(ctx.getProperty(OAUTH_ACCESS_TOKEN_SECRET)))
		{
			cps.setProperty("OAuthAccessTokenSecret", ctx.getProperty(OAUTH_ACCESS_TOKEN_SECRET));
		}
		
		if (!StringUtils.isEmpty(ctx.getProperty(OAUTH_CLIENT_ID)))
		{
			cps.setProperty("OAuthClientID", ctx.getProperty(OAUTH_CLIENT_ID));
		}
		if (!StringUtils.isEmpty(ctx.getProperty(OAUTH_CLIENT_SECRET)))
		{
			cps.setProperty("OAuthClientSecret", ctx.getProperty(OAUTH_CLIENT_SECRET));
		}
		
		if (!StringUtils.isEmpty(ctx.getProperty(OAUTH_VERSION)))
		{
			cps.setProperty("version", ctx.getProperty(OAUTH_VERSION));
		}
		
		if (!StringUtils.isEmpty(ctx.getProperty(OAUTH_AUTHORIZATION_URL)))
		{
			cps.setProperty("OAuthAuthorizationUrl", ctx.getProperty(OAUTH_AUTHORIZATION_URL));
		}
		
		if (!StringUtils.isEmpty(ctx.getProperty(OAUTH_ACCESS_TOKEN_URL)))
		{
			cps.setProperty("OAuthAccessTokenUrl", ctx.getProperty(OAUTH_ACCESS_TOKEN_URL));
		}
		
		if (!StringUtils.isEmpty(ctx.getProperty(OAUTH_REQUEST_TOKEN_URL)))
		{
			cps.setProperty("OAuthRequestTokenUrl", ctx.getProperty(OAUTH_REQUEST_TOKEN_URL));
		}
		
		if (!StringUtils.isEmpty(ctx.getProperty(OAUTH_PARAMS)))
		{
			// comma separated list of name=value pairs
			String[] paramways = StringUtils.split(ctx.getProperty(OAUTH_PARAMS), ",");
			// Each entry is split at its first '=', so 'scope=read,state=a=b' gives
			// OAuthParam:scope=read and OAuthParam:state=a=b. An entry with no '=', or with '=' as
			// its last character, aborts the call; entries before it are already in cps.
			for (int i = 0 ; i < paramways.length ; i++)
			{
				if(paramways[i].indexOf("=")==-1 || paramways[i].indexOf("=") == paramways[i].length()-1)
				{ throw ConnectionErrors.create("Connection", "Invalid parameter. Use the syntax paramname=value.", new Object[0]);}
				String pw = paramways[i];
				String param = pw.substring(0,paramways[i].indexOf("="));
				String value = pw.substring(paramways[i].indexOf("=")+1,paramways[i].length());
				cps.setProperty("OAuthParam:"+param, value);
			}
			
		}
		
		if(!StringUtils.isEmpty(ctx.getProperty(OAUTH_LAUNCH_BROWSER_CMD)))
		{
			cps.setProperty("launch_browser_cmd", ctx.getProperty(OAUTH_LAUNCH_BROWSER_CMD));
		}
		
		if(!StringUtils.isEmpty(ctx.getProperty(OAUTH_GRANT_TYPE)))
		{
			cps.setProperty("GrantType", ctx.getProperty(OAUTH_GRANT_TYPE).toUpperCase());
		}

		if (!StringUtils.isEmpty(ctx.getProperty(CALLBACK_URL)))
		{
			cps.setProperty("CallbackUrl", ctx.getProperty(CALLBACK_URL));
		}
		
		if(!StringUtils.isEmpty(ctx.getProperty(SORT_COLUMNS)))
		{
			cps.setProperty("sortcolumns", ctx.getProperty(SORT_COLUMNS));
		}
		
		if(!StringUtils.isEmpty(ctx.getProperty(USE_ETAGS)))
		{
			cps.setProperty("useetags", ctx.getProperty(USE_ETAGS));
		}
		
		if(!StringUtils.isEmpty(ctx.getProperty(CUSTOM_URL_PARAMS)))
		{
			cps.setProperty("customurlparams", ctx.getProperty(CUSTOM_URL_PARAMS));
		}
		
		if(!StringUtils.isEmpty(ctx.getProperty(CUSTOM_HEADERS)))
		{
			cps.setProperty("customheaders", ctx.getProperty(CUSTOM_HEADERS));
		}
		
		if(!StringUtils.isEmpty(ctx.getProperty(CONTENT_TYPE)))
		{
			cps.setProperty("contenttype", ctx.getProperty(CONTENT_TYPE));
		}
		
		// When either SAP value is present, the customheaders set just above is replaced by the
		// CSRF token line, the SAP cookie line and then any user CustomHeaders, joined with CRLF;
		// custHdr keeps this text for the SharePoint step.
		if(!StringUtils.isEmpty(ctx.getProperty(SAP_CSRF_TOKEN)) || !StringUtils.isEmpty(ctx.getProperty(SAP_COOKIE)))
		{
			if (!StringUtils.isEmpty(ctx.getProperty(CUSTOM_HEADERS)))
			{
				custHdr = ctx.getProperty(SAP_CSRF_TOKEN) + "\r\n" + ctx.getProperty(SAP_COOKIE)+"\r\n" + ctx.getProperty(CUSTOM_HEADERS);
			}
			else
			{
				custHdr = ctx.getProperty(SAP_CSRF_TOKEN) + "\r\n" + ctx.getProperty(SAP_COOKIE);
			}
			cps.setProperty("customheaders", custHdr);
		}
		
		
		if (!StringUtils.isEmpty(ctx.getProperty(COLLECTION_FORMAT)))
		{
			cps.setProperty("collectionformat", ctx.getProperty(COLLECTION_FORMAT));
		}
		
		if(!StringUtils.isEmpty(ctx.getProperty("_odataserviceurl")))
		{
			cps.setProperty("_odataserviceurl", ctx.getProperty("_odataserviceurl"));
		}
		
		if(!StringUtils.isEmpty(ctx.getProperty("_odatatablefeeddata")))
		{
			cps.setProperty("_odatatablefeeddata", ctx.getProperty("_odatatablefeeddata"));
		}

		//
		// AUTH - specific processing
		//
		if(SPOnline_flag)
		{
			// SharePoint Online: send the auth cookie as an extra header
			String cookie = resolveAuthCookie(user, pwd, url, ctx, cps);
			
			// With no SAP header text, customheaders is set to the Cookie line alone; otherwise
			// the Cookie line is appended after the SAP text.
			if (StringUtils.isEmpty(custHdr))
				cps.setProperty("customheaders", "Cookie: " + cookie);
			else
				cps.setProperty("customheaders", custHdr + "\r\nCookie: " + cookie);
		}

		if (!StringUtils.isEmpty(ctx.getProperty("_userconnection")))
		{
			cps.setProperty("connectionid", ctx.getProperty("_userconnection"));
		}
		
		if (!StringUtils.isEmpty(ctx.getProperty(USE_LOWERCASE_FOR_BEARER_TOKEN)))
		{
			cps.setProperty("UseLowerCaseForBearerToken", ctx.getProperty(USE_LOWERCASE_FOR_BEARER_TOKEN));
		}
		
	}

	/**
	 * Returns the SharePoint Online cookie. Both user and password must be non-empty even when
	 * AuthCookie supplies the cookie, because this check comes first.
	 */
	public static String resolveAuthCookie(String user, String pwd, String url, ConnectionContext ctx, AuthContext cps) throws ConnectionException
	{
		if (!StringUtils.isEmpty(user) && !StringUtils.isEmpty(pwd))
		{
			String cookie = "";
			if (!StringUtils.isEmpty(ctx.getProperty(AUTH_COOKIE)))
			{
				// manual override
				cookie = ctx.getProperty(AUTH_COOKIE);
			}
			else
			{
				// 'old': sign in again and persist the new cookie
				// 'new': reuse the persisted cookie
				String authVersion = resolveAuthVersion(ctx);
				
				// On sign-in the new cookie and its expiry are saved in ctx, so later connections
				// can take the 'new' path; an empty cookie is returned as is and nothing is
				// persisted.
				if(authVersion.equals("old"))
				{
					cookie = SharePointAuthenticator.authenticate(user, pwd, url, cps);
					
					if (!StringUtils.isEmpty(cookie))
					{
						// tracking expiry
						long lexp = computeExpiryMinutes(ctx);
						ctx.setProperty(PERSIST_EXPIRES, "" + lexp);
						ctx.setProperty(PERSIST_COOKIE, cookie);
					}
				}
				else
				{
					// Reused without contacting the server; resolveAuthVersion only answers 'new'
					// when this key is non-empty.
					cookie = ctx.getProperty(PERSIST_COOKIE);
				}
			}
			return cookie;
		}
		else
		{
			throw ConnectionErrors.create("Connection", "A user and password must be specified to use SharePoint Online Authentication.", new Object[0]);
		}
	}

	/**
	 * Returns the absolute expiry as minutes since the epoch, found by adding the SPCookie
	 * lifetime (isec holds minutes) to the current minute. Example: at minute 28,000,000 with no
	 * SPCookie the result is 28,001,440, and with SPCookie=90 it is 28,000,090.
	 */
	public static long computeExpiryMinutes(ConnectionContext ctx) throws ConnectionException
	{
		// 'SPCookie' gives the cookie lifetime in minutes, default one day
		int isec = 60*24;
		if (!StringUtils.isEmpty(ctx.getProperty(SP_COOKIE)))
		{
			// use user's value
			isec = ctx.getIntProperty(SP_COOKIE, isec);
		}
		
		// Integer division truncates to whole minutes, the unit stored under _persist_expires.
		long lnow = new Date().getTime()/1000/60;
		lnow = lnow+isec;
		return lnow;
	}

	/**
	 * Answers 'new' to reuse the persisted cookie or 'old' to sign in again; unless both the
	 * persisted expiry and the cookie are present, the answer is 'old'.
	 */
	public static String resolveAuthVersion(ConnectionContext ctx) throws ConnectionException {
		String authVersion = "old";
		
		// a persisted cookie is reused while it has more than 30 minutes left
		if(!StringUtils.isEmpty(ctx.getProperty(PERSIST_EXPIRES)) && !StringUtils.isEmpty(ctx.getProperty(PERSIST_COOKIE)))
		{
			// The stored expiry must be a decimal long, otherwise Long.parseLong throws
			// NumberFormatException. Example: an expiry of 1,000 at minute 960 leaves 40, giving
			// 'new'; at minute 975 it leaves 25, giving 'old'; exactly 30 also gives 'old'.
			long expirationDiff = Long.parseLong(ctx.getProperty(PERSIST_EXPIRES));
			expirationDiff -= (new Date().getTime()/1000/60);
			
			if (expirationDiff > 30)
			{
				authVersion = "new";
			}
			else
			{
				authVersion = "old";
			}
		}
		return authVersion;
	}

	// the settings holder members (from ConnectionSettings.2)

	private byte[] payload = CipherSettings.EMPTY_BYTES;

	private int timeout = 0;

	/**
	 * String fields start empty and setters assign directly, so a getter returns null only after
	 * null was set.
	 */
	private String host = "";

	private String database = "";

	private String user = "";

	private String password = "";

	private String catalog = "";

	private String filter = "";

	private String prefix = "";

	private String suffix = "";

	private String role = "";

	private String token = "";

	private String key = "";

	private String namespace = "";

	private String authType = "";

	private boolean enabled = false;

	private java.util.Vector columns = new java.util.Vector();

	/**
	 * Package-private, so only classes in TelmeTec can create a holder.
	 */
	ConnectionSettings() {
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		// Keeps the value returned by ByteDecoder.decode, not the argument, so getPayload returns
		// that result.
		this.payload = ByteDecoder.decode(payload);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	/**
	 * Returns the Vector itself, and setColumns stores the given reference, so changes made
	 * through either side are shared.
	 */
	public java.util.Vector getColumns() {
		return columns;
	}

	public void setColumns(java.util.Vector columns) {
		this.columns = columns;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
