package TelmeTec;

/**
 * Stand-in for the web application host ProfileStore may run in. This program runs in none, so
 * there is no web configuration, and the profile lies under the given system path.
 */
class ServerContext {

	static WebConfig getWebConfig() {
		return null;
	}
}
