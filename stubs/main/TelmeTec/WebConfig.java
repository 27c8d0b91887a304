package TelmeTec;

/**
 * Stand-in for a web application's configuration: maps "~/..." to a file path. Nothing here
 * makes one (see ServerContext).
 */
interface WebConfig {

	String mapPath(String path);
}
