package TelmeTec;

/**
 * A JSON event reader for ODataMetadataHandler. The root value is named by the root name ("json"
 * unless set), each member by its name and each array item by ""; every name event is matched by
 * an end event. Scalar tokens are handed to fetchTableFeed as written (strings keep their quotes
 * and escapes). Data may come in chunks: a value is read once it is complete.
 */
public class JsonStreamReader {
	private ODataMetadataHandler handler;
	private StringBuilder pending = new StringBuilder();
	private String rootName = "json";
	private boolean lenient = false;
	private boolean skipNulls = false;
	private boolean strictNumbers = true;
	private String encoding = "utf-8";
	private String text;
	private int pos;

	public JsonStreamReader(Object handler, Object owner) {
		if (handler instanceof ODataMetadataHandler)
			this.handler = (ODataMetadataHandler)handler;
	}

	public void setLenient(boolean value) {
		lenient = value;
	}

	public void setSkipNulls(boolean value) {
		skipNulls = value;
	}

	public void setStrictNumbers(boolean value) {
		strictNumbers = value;
	}

	public void setEncoding(String value) {
		encoding = value;
	}

	public void setRootName(String value) {
		if (!StringUtil.isEmpty(value))
			rootName = value;
	}

	public void reset() {
		pending.setLength(0);
	}

	public void setRawValue(String data) {
		parse(data);
	}

	public void parse(String data) {
		pending.append(data);
		if (!complete(pending))
			return;
		text = pending.toString();
		pending.setLength(0);
		pos = 0;
		skipSpace();
		if (pos < text.length())
			value(rootName);
	}

	/** true when the buffered text holds one whole value (brackets balanced outside strings) */
	private static boolean complete(CharSequence s) {
		int depth = 0;
		boolean inString = false, seen = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (inString) {
				if (c == '\\')
					i++;
				else if (c == '"')
					inString = false;
			}
			else if (c == '"')
				inString = seen = true;
			else if (c == '{' || c == '[') {
				depth++;
				seen = true;
			}
			else if (c == '}' || c == ']')
				depth--;
			else if (!Character.isWhitespace(c))
				seen = true;
		}
		return seen && depth == 0 && !inString;
	}

	private void value(String name) {
		if (handler != null)
			handler.onJsonName(name);
		char c = text.charAt(pos);
		if (c == '{') {
			pos++;
			skipSpace();
			while (pos < text.length() && text.charAt(pos) != '}') {
				String member = StringUtil.unescapeJson(unquoted(token()));
				skipSpace();
				pos++; // ':'
				skipSpace();
				value(member);
				skipSpace();
				if (pos < text.length() && text.charAt(pos) == ',') {
					pos++;
					skipSpace();
				}
			}
			pos++;
		}
		else if (c == '[') {
			if (handler != null)
				handler.onJsonArray();
			pos++;
			skipSpace();
			while (pos < text.length() && text.charAt(pos) != ']') {
				value("");
				skipSpace();
				if (pos < text.length() && text.charAt(pos) == ',') {
					pos++;
					skipSpace();
				}
			}
			pos++;
		}
		else {
			String t = token();
			if (handler != null && !(skipNulls && t.equals("null")))
				handler.fetchTableFeed(t);
		}
		if (handler != null)
			handler.onJsonEndName(name);
	}

	/** a string token with its quotes, or a bare literal */
	private String token() {
		int start = pos;
		if (text.charAt(pos) == '"') {
			pos++;
			while (pos < text.length() && text.charAt(pos) != '"') {
				if (text.charAt(pos) == '\\')
					pos++;
				pos++;
			}
			pos++;
		}
		else
			while (pos < text.length() && ",}] \t\r\n:".indexOf(text.charAt(pos)) < 0)
				pos++;
		return text.substring(start, Math.min(pos, text.length()));
	}

	private static String unquoted(String s) {
		return s.length() > 1 && s.startsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	private void skipSpace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}
}
