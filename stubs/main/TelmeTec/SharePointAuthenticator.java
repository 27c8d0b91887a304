package TelmeTec;

/**
 * STAND-IN for the SharePoint Online sign-in (a Microsoft sign-in service, which this program does
 * not hold): ConnectionSettings asks it for the SPOIDCRL cookie when AuthScheme is
 * SharePointOnline. It signs no one in and answers with the program's error; a cookie can still be
 * given with the AuthCookie connection property.
 */
public class SharePointAuthenticator {
	public static String authenticate(String user, String password, String url, AuthContext settings) throws ODataException {
		throw new ODataException("SharePointOnline", "SharePoint Online sign-in is not available; give the SPOIDCRL cookie in the AuthCookie property.");
	}
}
