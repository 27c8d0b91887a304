package TelmeTec;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the Authorization header of a request from the token it holds: "Bearer token" for
 * OAuth 2, and for OAuth 1.0 the "OAuth ..." header signed with HMAC-SHA1 (RFC 5849): the method,
 * the URL without its query and the sorted oauth and query parameters, keyed with the client secret
 * and the token secret.
 */
public class AuthHelper {
	/** makes the auth item carry its token under "oauthaccesstoken" */
	public static void prepare(AuthContext auth) {
		if (StringUtil.isEmpty(auth.get("oauthaccesstoken")) && !StringUtil.isEmpty(auth.get("token")))
			auth.set("oauthaccesstoken", auth.get("token"));
	}

	public static String buildHeader(TokenHandler handler, String method, String url) throws ODataException {
		if (!"1.0".equals(handler.getVersion()))
			return "Bearer " + handler.getToken();
		return signedHeader(handler, method, url, new TreeMap<String, String>());
	}

	/** the OAuth 1.0 header, with extra oauth parameters (oauth_callback, oauth_verifier) */
	public static String signedHeader(TokenHandler handler, String method, String url, Map<String, String> extra) throws ODataException {
		return signedHeader(handler, method, url, extra, UUID.randomUUID().toString().replace("-", ""), "" + System.currentTimeMillis() / 1000);
	}

	static String signedHeader(TokenHandler handler, String method, String url, Map<String, String> extra, String nonce, String timestamp) throws ODataException {
		TreeMap<String, String> oauth = new TreeMap<String, String>(extra);
		oauth.put("oauth_consumer_key", handler.getClientId());
		oauth.put("oauth_nonce", nonce);
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", timestamp);
		if (!StringUtil.isEmpty(handler.getToken()))
			oauth.put("oauth_token", handler.getToken());
		List<String[]> signed = new ArrayList<String[]>();
		for (Map.Entry<String, String> e : oauth.entrySet())
			signed.add(new String[] { encode(e.getKey()), encode(e.getValue()) });
		int q = url.indexOf('?');
		if (q >= 0) {
			for (String pair : url.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (pair.length() > 0)
					signed.add(new String[] { encode(decode(eq < 0 ? pair : pair.substring(0, eq))), encode(decode(eq < 0 ? "" : pair.substring(eq + 1))) });
			}
		}
		signed.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		StringBuilder params = new StringBuilder();
		for (String[] p : signed)
			params.append(params.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
		String base = method.toUpperCase() + "&" + encode(q >= 0 ? url.substring(0, q) : url) + "&" + encode(params.toString());
		String key = encode(handler.getClientSecret()) + "&" + encode(handler.getTokenSecret());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			oauth.put("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))));
		}
		catch (Exception e) {
			throw new ODataException("OAuth", StringUtil.exceptionText(e));
		}
		StringBuilder header = new StringBuilder("OAuth ");
		for (Map.Entry<String, String> e : oauth.entrySet())
			header.append(header.length() > 6 ? ", " : "").append(e.getKey()).append("=\"").append(encode(e.getValue())).append('"');
		return header.toString();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** percent-encoding of RFC 3986, as OAuth signs with it */
	public static String encode(String s) {
		return StringUtil.encodeUrl(s == null ? "" : s).replace("*", "%2A").replace("%7E", "~");
	}
}
