package TelmeTec;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OAuth procedures and the SharePoint Online sign-in through the daemon behind the licence
 * check, against the OData stand-in started with its token check on; then the rules they rest on.
 */
class OAuthSignInTest {
	@TempDir
	Path dir;
	private ODataStandIn service;
	private String root;
	private final List<RemotingDaemon> daemons = new ArrayList<RemotingDaemon>();
	private final List<Connection> connections = new ArrayList<Connection>();

	@BeforeEach
	void start() throws Exception {
		SignInService.check = true;
		service = ODataStandIn.start(0, "stubs/odata-data.json");
		SignInService.check = false;
		root = "http://127.0.0.1:" + service.getPort();
	}

	@AfterEach
	void stop() throws Exception {
		for (Connection c : connections)
			c.close();
		for (RemotingDaemon d : daemons)
			d.stop();
		service.stop();
	}

	/** the connection string of a database using the stand-in's client */
	private String client(String secret) {
		return "Url=" + root + "/odata/;OAuthClientId=" + SignInService.CLIENT_ID + ";OAuthClientSecret=" + secret + ";OAuthAccessTokenUrl=" + root
				+ "/oauth2/token;OAuthAuthorizationUrl=" + root + "/oauth2/authorize;CallbackUrl=http://localhost:33333/back";
	}

	/** a daemon serving one database with this connection string, and a client connected to it */
	private Connection connect(String connectionString) throws Exception {
		int port = DaemonHarness.freePort();
		Path config = dir.resolve("daemon" + port + ".ini");
		Files.writeString(config, "[databases]\ndb = " + connectionString + "\n[users]\nalice = secret\n");
		RemotingDaemon daemon = DaemonHarness.serve("-config", config.toString(), "-port", "" + port);
		daemons.add(daemon);
		Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/db", "alice", "secret");
		connections.add(c);
		return c;
	}

	/** the first row of the result, its values joined by "|" */
	private static String firstRow(Connection c, String sql) throws SQLException {
		try (ResultSet rs = c.createStatement().executeQuery(sql)) {
			assertTrue(rs.next());
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				row.append(i > 1 ? "|" : "").append(rs.getString(i));
			return row.toString();
		}
	}

	private static String error(Connection c, String sql) {
		return assertThrows(SQLException.class, () -> firstRow(c, sql)).getMessage().replaceFirst("^\\(conn=\\d+\\) ", "");
	}

	@Test
	void authorizationUrlLeadsToTheCallbackWithACode() throws Exception {
		String url = firstRow(connect(client("demo-secret")), "CALL GetOAuthAuthorizationURL");
		assertTrue(url.startsWith(root + "/oauth2/authorize?response_type=code&client_id=demo-client&redirect_uri=http%3A%2F%2Flocalhost%3A33333%2Fback&state="), url);
		HttpResponse<String> r = HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		String location = r.headers().firstValue("Location").orElse("");
		assertTrue(location.startsWith("http://localhost:33333/back?code=") && location.endsWith(url.substring(url.indexOf("&state="))), location);
	}

	@Test
	void accessTokensForClientCodeAndRefreshGrants() throws Exception {
		Connection c = connect(client("demo-secret"));
		String[] client = firstRow(c, "CALL GetOAuthAccessToken @GrantType = 'CLIENT'").split("\\|");
		assertEquals(3, client.length);
		assertEquals("3600", client[2]);
		String url = firstRow(c, "CALL GetOAuthAuthorizationURL");
		HttpResponse<String> r = HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		String code = r.headers().firstValue("Location").get().replaceFirst(".*code=([^&]*).*", "$1");
		String[] byCode = firstRow(c, "CALL GetOAuthAccessToken @GrantType = 'CODE', @AuthToken = '" + code + "'").split("\\|");
		assertNotEquals(client[0], byCode[0]);
		String[] refreshed = firstRow(c, "CALL GetOAuthAccessToken @GrantType = 'REFRESH', @AuthToken = '" + byCode[1] + "'").split("\\|");
		assertNotEquals(byCode[0], refreshed[0]);
		assertEquals("The authorization code is not valid for this redirect_uri.", error(c, "CALL GetOAuthAccessToken @GrantType = 'CODE', @AuthToken = '" + code + "'"));
		assertEquals("The client id or client secret is not valid.", error(connect(client("wrong")), "CALL GetOAuthAccessToken @GrantType = 'CLIENT'"));
	}

	@Test
	void tokenOpensTheDataAndItsLackIsRefused() throws Exception {
		String token = firstRow(connect(client("demo-secret")), "CALL GetOAuthAccessToken @GrantType = 'CLIENT'").split("\\|")[0];
		assertEquals("Ann Smith", firstRow(connect("Url=" + root + "/odata/;OAuthAccessToken=" + token), "SELECT Name FROM People ORDER BY Name LIMIT 1"));
		assertEquals("Server reported error: The access token or sign-in cookie is missing or not valid.",
				error(connect("Url=" + root + "/odata/;OAuthAccessToken=forged"), "SELECT Name FROM People"));
	}

	@Test
	void sharePointOnlineSignInOpensTheData() throws Exception {
		String sharePoint = "Url=" + root + "/odata/;AuthScheme=SharePointOnline;IntConfigSignInURL=" + root + "/extSTS.srf;User=" + SignInService.USER;
		assertEquals("Ann Smith", firstRow(connect(sharePoint + ";Password=" + SignInService.PASSWORD), "SELECT Name FROM People ORDER BY Name LIMIT 1"));
		assertTrue(error(connect(sharePoint + ";Password=nope"), "SELECT Name FROM People").endsWith("SharePoint Online sign-in failed: The user name or password is not valid."));
	}

	// the rules

	@Test
	void headersAreBearerOrSignedOAuth10() throws Exception {
		ConnectionProperties keys = new ConnectionProperties();
		keys.set("oauthaccesstoken", "nnch734d00sl2jdk");
		assertEquals("Bearer nnch734d00sl2jdk", AuthHelper.buildHeader(TokenHandler.forContext(keys), "GET", "http://photos.example.net/photos"));
		keys.set("OAuthClientID", "dpf43f3p2l4k3l03");
		keys.set("OAuthClientSecret", "kd94hf93k423kf44");
		keys.set("OAuthAccessTokenSecret", "pfkkdhi9sl3r4s00");
		keys.set("version", "1.0");
		assertTrue(AuthHelper.buildHeader(TokenHandler.forContext(keys), "GET", "http://photos.example.net/photos").startsWith("OAuth oauth_consumer_key=\"dpf43f3p2l4k3l03\", oauth_nonce=\""));
		// the examples of RFC 5849 (1.2) and of OAuth Core 1.0 (appendix A)
		String url = "http://photos.example.net/photos?file=vacation.jpg&size=original";
		assertTrue(AuthHelper.signedHeader(TokenHandler.forContext(keys), "GET", url, new TreeMap<String, String>(), "chapoH", "137131202")
				.contains("oauth_signature=\"MdpQcU8iPSUjWoN%2FUDMsK2sui9I%3D\""));
		TreeMap<String, String> version = new TreeMap<String, String>();
		version.put("oauth_version", "1.0");
		assertTrue(AuthHelper.signedHeader(TokenHandler.forContext(keys), "GET", url, version, "kllo9940pd9333jh", "1191242096")
				.contains("oauth_signature=\"tR3%2BTy81lMeYAr%2FFid0kMTYa%2FWM%3D\""));
	}

	/** runs GetOAuthAccessToken's provider on a connection with this connection string */
	private static List<AuthContext> accessToken(String connectionString, String... inputs) throws Exception {
		ConnectionProperties in = new ConnectionProperties();
		for (int i = 0; i < inputs.length; i += 2)
			in.set(inputs[i], inputs[i + 1]);
		Hashtable<String, Object> vars = new Hashtable<String, Object>();
		vars.put("connection", new DefaultConnection(connectionString));
		ConnectorContext ctx = new ConnectorContext(in, vars);
		new OAuthProvider().run(ctx);
		ctx.flush();
		return ctx.getRows();
	}

	@Test
	void refreshGoesToTheRefreshUrlAndPasswordGrantNeedsNoClient() throws Exception {
		String refresh = accessToken(client("demo-secret"), "GrantType", "CLIENT").get(0).get("OAuthRefreshToken");
		String moved = client("demo-secret").replace("/oauth2/token", "/oauth2/nowhere") + ";OAuthRefreshTokenURL=" + root + "/oauth2/token";
		assertNotNull(accessToken(moved, "GrantType", "refresh", "AuthToken", refresh).get(0).get("OAuthAccessToken"));
		Exception e = assertThrows(Exception.class, () -> accessToken(moved, "GrantType", "CLIENT"));
		assertTrue(e.getMessage().contains("404"), e.getMessage());
		String user = "Url=" + root + "/odata/;OAuthAccessTokenUrl=" + root + "/oauth2/token;User=" + SignInService.USER + ";Password=";
		assertNotNull(accessToken(user + SignInService.PASSWORD, "GrantType", "PASSWORD").get(0).get("OAuthAccessToken"));
		e = assertThrows(Exception.class, () -> accessToken(user + "nope", "GrantType", "PASSWORD"));
		assertEquals("The user name or password is not valid.", e.getMessage());
		e = assertThrows(Exception.class, () -> accessToken(user + "nope", "GrantType", "CLIENT"));
		assertEquals("The OAuthClientId and OAuthClientSecret values must be specified.", e.getMessage());
	}

	@Test
	void appModeOpensTheUrlAndWaitsForTheCode() throws Exception {
		int port = DaemonHarness.freePort();
		Path browser = dir.resolve("browser.sh"), opened = dir.resolve("opened.txt");
		Files.writeString(browser, "#!/bin/sh\necho \"$1\" > " + opened + "\n");
		assertTrue(browser.toFile().setExecutable(true));
		Thread user = new Thread(() -> {
			try {
				while (!Files.exists(opened) || Files.size(opened) == 0)
					Thread.sleep(20);
				HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
						.send(java.net.http.HttpRequest.newBuilder(URI.create(Files.readString(opened).trim())).build(), HttpResponse.BodyHandlers.discarding());
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		user.start();
		String app = client("demo-secret").replace("localhost:33333", "127.0.0.1:" + port) + ";OAuthLaunchBrowserCmd=" + browser;
		assertNotNull(accessToken(app, "GrantType", "CODE", "authmode", "app").get(0).get("OAuthAccessToken"));
		user.join();
	}

	@Test
	void savedCookieIsReusedUntilItsLastHalfHour() throws Exception {
		DefaultConnection connection = new DefaultConnection("Url=" + root + "/odata/");
		ConnectionProperties settings = new ConnectionProperties();
		settings.set("internalconfig", "signinurl=" + root + "/extSTS.srf");
		String cookie = ConnectionSettings.resolveAuthCookie(SignInService.USER, SignInService.PASSWORD, root + "/odata/", connection, settings);
		assertTrue(cookie.startsWith("SPOIDCRL="), cookie);
		service.stop();
		assertEquals(cookie, ConnectionSettings.resolveAuthCookie(SignInService.USER, SignInService.PASSWORD, root + "/odata/", connection, settings));
		connection.setProperty(ConnectionSettings.PERSIST_EXPIRES, "" + (System.currentTimeMillis() / 60000 + 20));
		Exception e = assertThrows(Exception.class, () -> ConnectionSettings.resolveAuthCookie(SignInService.USER, SignInService.PASSWORD, root + "/odata/", connection, settings));
		assertTrue(e.getMessage().startsWith("SharePoint Online sign-in failed"), e.getMessage());
	}
}
