package TelmeTec;

/**
 * Reads the entries of a connection string one by one. Entries are separated by ";"; keys and
 * unquoted values are trimmed; a value in double or single quotes keeps its text, with a doubled
 * quote standing for one quote character, and may contain ";".
 */
public class ConnectionStringParser {

	private final String text;
	private int pos = 0;

	public ConnectionStringParser(String text) {
		this.text = text == null ? "" : text;
	}

	/** The next entry, or null at the end. */
	public ConnectionStringEntry next() {
		while (pos < text.length() && (text.charAt(pos) == ';' || Character.isWhitespace(text.charAt(pos)))) {
			pos++;
		}
		if (pos >= text.length()) {
			return null;
		}
		int start = pos;
		while (pos < text.length() && text.charAt(pos) != '=' && text.charAt(pos) != ';') {
			pos++;
		}
		String key = text.substring(start, pos).trim();
		String value = null;
		if (pos < text.length() && text.charAt(pos) == '=') {
			pos++;
			value = readValue();
		}
		return new ConnectionStringEntry(key.length() == 0 ? null : key, value);
	}

	private String readValue() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)) && text.charAt(pos) != ';') {
			pos++;
		}
		if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
			char quote = text.charAt(pos++);
			StringBuilder sb = new StringBuilder();
			while (pos < text.length()) {
				char c = text.charAt(pos++);
				if (c == quote) {
					if (pos < text.length() && text.charAt(pos) == quote) {
						sb.append(quote);
						pos++;
					} else {
						break;
					}
				} else {
					sb.append(c);
				}
			}
			while (pos < text.length() && text.charAt(pos) != ';') {
				pos++;
			}
			return sb.toString();
		}
		int start = pos;
		while (pos < text.length() && text.charAt(pos) != ';') {
			pos++;
		}
		return text.substring(start, pos).trim();
	}
}
