package TelmeTec;

/**
 * A connection to a data source, as the cache logs through it.
 */
public interface DataConnection {

	void log(String message, int level);
}
