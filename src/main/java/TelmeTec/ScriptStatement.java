package TelmeTec;

/**
 * One "key=value" line of a connection test script.
 */
public class ScriptStatement {
	public String key;
	public String value;

	public ScriptStatement(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
