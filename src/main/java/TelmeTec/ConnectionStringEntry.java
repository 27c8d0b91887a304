package TelmeTec;

/**
 * One "key=value" entry of a connection string. The key is null for an empty entry, the value
 * null when the entry has no "=".
 */
public class ConnectionStringEntry {

	public final String key;
	public final String value;

	public ConnectionStringEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
