package TelmeTec;

/**
 * Reads "key=value" statements, one a line or separated by ';'. Empty statements are skipped and
 * a statement without '=' gets an empty value.
 */
public class ScriptReader {
	private String[] parts;
	private int index = 0;

	public ScriptReader(String script) {
		parts = (script == null) ? new String[0] : script.split("[;\r\n]");
	}

	public ScriptStatement next() {
		while (index < parts.length) {
			String part = parts[index++].trim();

			if (part.length() > 0) {
				int eq = part.indexOf('=');

				if (eq < 0) {
					return new ScriptStatement(part, "");
				}

				return new ScriptStatement(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
			}
		}

		return null;
	}
}
