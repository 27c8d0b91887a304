package TelmeTec;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Static string, number, path and message helpers shared by the whole package. */
public class StringUtil {

	// emptiness and comparison

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String defaultIfNull(String s, String def) {
		return s == null ? def : s;
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean strCmp(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean equalsIgnoreCaseSafe(String a, String b) {
		return a != null && b != null && a.equalsIgnoreCase(b);
	}

	public static boolean sameText(String a, String b) {
		return equalsIgnoreCaseSafe(a, b);
	}

	public static boolean textEquals(String a, String b) {
		return equalsIgnoreCaseSafe(a, b);
	}

	public static boolean sameName(String a, String b) {
		return equalsIgnoreCaseSafe(unquote(a), unquote(b));
	}

	public static boolean namesMatch(String a, String b) {
		return sameName(a, b);
	}

	public static boolean namesEqual(String a, String b) {
		return sameName(a, b);
	}

	public static boolean matches(String a, String b) {
		return equalsIgnoreCaseSafe(a, b);
	}

	/** A null or empty filter matches everything; otherwise a case-insensitive compare in the locale. */
	public static boolean matches(String value, String filter, Locale locale) {
		if (isEmpty(filter)) return true;
		Locale l = locale == null ? Locale.ROOT : locale;
		return value != null && value.toUpperCase(l).equals(filter.toUpperCase(l));
	}

	public static boolean contains(String s, String part) {
		return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
	}

	public static boolean isNumeric(String s) {
		if (isEmpty(s)) return false;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) return false;
		}
		return true;
	}

	// names and keys

	/** Property keys ignore case and whitespace: "Max Connections" gives "maxconnections". */
	public static String toKey(String key) {
		return key == null ? null : key.replaceAll("\\s+", "").toLowerCase();
	}

	public static String normalizeKey(String key) {
		return key == null ? null : key.trim().toLowerCase();
	}

	public static String normalize(String name) {
		return name == null ? null : unquote(name.trim()).toLowerCase();
	}

	public static String normalizeIdentifier(String name, boolean upper) {
		if (name == null) return null;
		StringBuilder sb = new StringBuilder();
		for (String part : name.split("\\.", -1)) {
			if (sb.length() > 0) sb.append('.');
			sb.append(unquote(part.trim()));
		}
		return upper ? sb.toString().toUpperCase() : sb.toString();
	}

	public static String toUpperCaseName(String name) {
		return name == null ? null : name.toUpperCase();
	}

	/** "Address.Country" gives "Country". */
	public static String toSimpleName(String name) {
		if (name == null) return null;
		int i = name.lastIndexOf('.');
		return i < 0 ? name : name.substring(i + 1);
	}

	/** Characters that can't stand in an identifier become '_'. */
	public static String toIdentifier(String name) {
		if (name == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
		}
		return sb.toString();
	}

	public static String decapitalize(String s) {
		if (isEmpty(s)) return s;
		return Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	/** Strips one pair of surrounding quotes: "", '', [] or ``. */
	public static String unquote(String s) {
		if (s == null || s.length() < 2) return s;
		char f = s.charAt(0), l = s.charAt(s.length() - 1);
		if ((f == '"' && l == '"') || (f == '\'' && l == '\'') || (f == '[' && l == ']') || (f == '`' && l == '`')) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	/** The registered component name: the simple class name without its Function/Formatter suffix, lower-cased. */
	public static String nameOf(Object o) {
		if (o == null) return "";
		String n = o.getClass().getSimpleName();
		for (String suffix : new String[] { "Function", "Formatter" }) {
			if (n.endsWith(suffix) && n.length() > suffix.length()) {
				n = n.substring(0, n.length() - suffix.length());
				break;
			}
		}
		return n.toLowerCase();
	}

	public static String getName(Object o) {
		return nameOf(o);
	}

	public static String getFunctionName(Object o) {
		return nameOf(o);
	}

	public static String getClassName(Object o) {
		return nameOf(o);
	}

	// numbers and booleans

	public static int parseInt(String s) {
		return Integer.parseInt(s.trim());
	}

	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static int parseIntOr(String s, int def) {
		return parseInt(s, def);
	}

	public static int parseIntOrDefault(String s, int def) {
		return parseInt(s, def);
	}

	public static int toInt(String s) throws AppException {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			throw new AppException("InvalidValue", "The value [" + s + "] is not an integer.");
		}
	}

	/** An empty value gives the default; a value that is not an integer is an error. */
	public static int toInt(String value, int def) throws DriverException {
		String s = value == null ? null : value.trim();
		if (isEmpty(s)) return def;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new DriverException("InvalidValue", "The value [" + s + "] is not an integer.");
		}
	}

	public static long toLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static float toFloat(String s, float def) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static double toDouble(String s, double def) {
		return parseDouble(s, def);
	}

	public static double parseDouble(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static double parseDouble(String s, double def, Locale locale) {
		try {
			return NumberFormat.getInstance(locale).parse(s.trim()).doubleValue();
		} catch (Exception e) {
			return def;
		}
	}

	public static String toStr(int i) {
		return Integer.toString(i);
	}

	public static String formatInt(int i) {
		return Integer.toString(i);
	}

	public static String toText(Object o) {
		return o == null ? "" : o.toString();
	}

	/** true/y/yes/1 or false/n/no/0 in any case; an empty value gives the default, anything else is an error. */
	public static boolean toBoolean(String s, boolean def) throws DriverException {
		if (isBlank(s)) return def;
		String v = s.trim().toLowerCase();
		if (v.equals("true") || v.equals("y") || v.equals("yes") || v.equals("1")) return true;
		if (v.equals("false") || v.equals("n") || v.equals("no") || v.equals("0")) return false;
		throw new DriverException("InvalidValue", "The value [" + s + "] is not a boolean.");
	}

	/** Like toBoolean, but a value that can't be read gives the default. */
	public static boolean parseBoolean(String s, boolean def) {
		try {
			return toBoolean(s, def);
		} catch (Exception e) {
			return def;
		}
	}

	public static boolean parseBoolOr(String s, boolean def) {
		return parseBoolean(s, def);
	}

	// splitting and replacing

	/** Splits on the literal separator; null stays null. */
	public static String[] split(String s, String sep) {
		return split(s, false, sep);
	}

	public static String[] split(String s, char sep) {
		return split(s, false, String.valueOf(sep));
	}

	public static String[] splitChar(String s, char sep) {
		return split(s, sep);
	}

	public static String[] split(String s, boolean removeEmpty, char sep) {
		return split(s, removeEmpty, String.valueOf(sep));
	}

	public static String[] split(String s, boolean removeEmpty, String sep) {
		if (s == null) return null;
		List<String> parts = new ArrayList<String>();
		for (String p : s.split(Pattern.quote(sep), -1)) {
			if (!removeEmpty || p.length() > 0) parts.add(p);
		}
		return parts.toArray(new String[0]);
	}

	public static String[] splitTrimmed(String s, boolean removeEmpty, char sep) {
		String[] parts = split(s, false, sep);
		if (parts == null) return null;
		List<String> list = new ArrayList<String>();
		for (String p : parts) {
			p = p.trim();
			if (!removeEmpty || p.length() > 0) list.add(p);
		}
		return list.toArray(new String[0]);
	}

	/** Trimmed, non-empty tokens; null gives none. */
	public static String[] tokenize(String s, String sep) {
		return s == null ? new String[0] : splitTrimmed(s, true, sep.charAt(0));
	}

	public static String[] tokenize(String s, char sep) {
		return s == null ? new String[0] : splitTrimmed(s, true, sep);
	}

	public static String replace(String s, String find, String with) {
		return s == null ? null : s.replace(find, with);
	}

	/** Regular-expression replace; null stays null. */
	public static String replaceAll(String s, String regex, String with) {
		return s == null ? null : s.replaceAll(regex, with);
	}

	public static String replacePattern(String s, String regex, String with) {
		return replaceAll(s, regex, with);
	}

	public static String replaceRegex(String s, String regex, String with) {
		return replaceAll(s, regex, with);
	}

	/** Fills {0}, {1}, ... with the arguments (null gives ""); other text, quotes included, stays as is. */
	public static String format(String pattern, Object... args) {
		if (pattern == null || args == null || args.length == 0) return pattern;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char c = pattern.charAt(i);
			int close = c == '{' ? pattern.indexOf('}', i) : -1;
			if (close > i + 1 && pattern.substring(i + 1, close).matches("\\d+")) {
				int n = Integer.parseInt(pattern.substring(i + 1, close));
				sb.append(n >= args.length ? pattern.substring(i, close + 1) : args[n] == null ? "" : args[n].toString());
				i = close + 1;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	public static String valueToString(Object value) {
		if (value == null) return "";
		if (value instanceof byte[]) return new String((byte[]) value, StandardCharsets.UTF_8);
		return value.toString();
	}

	public static String asString(Object value) {
		if (value == null) return null;
		return valueToString(value);
	}

	public static String decodeBytes(byte[] data, String charset) {
		if (data == null) return null;
		return new String(data, isEmpty(charset) ? StandardCharsets.UTF_8 : Charset.forName(charset));
	}

	// escaping

	/** Doubles single quotes for a SQL literal. */
	public static String escapeSql(String s) {
		return s == null ? null : s.replace("'", "''");
	}

	/** Turns an escaped LIKE text into its literal: "Account\_" gives "Account_". */
	public static String escapeLike(String s) {
		return s == null ? null : s.replaceAll("\\\\([\\\\%_])", "$1");
	}

	public static String escapeXml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String escape(String s) {
		return escapeXml(s);
	}

	/** Decodes the XML entities, numeric ones included. */
	public static String unescapeXml(String s) {
		if (s == null || s.indexOf('&') < 0) return s;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int semi = c == '&' ? s.indexOf(';', i) : -1;
			String ent = semi > i ? s.substring(i + 1, semi) : "";
			String rep = null;
			if (ent.equals("amp")) rep = "&";
			else if (ent.equals("lt")) rep = "<";
			else if (ent.equals("gt")) rep = ">";
			else if (ent.equals("quot")) rep = "\"";
			else if (ent.equals("apos")) rep = "'";
			else if (ent.matches("#[0-9]+")) rep = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
			else if (ent.matches("#[xX][0-9a-fA-F]+")) rep = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
			if (rep != null) {
				sb.append(rep);
				i = semi + 1;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	public static String unescape(String s) {
		return unescapeXml(s);
	}

	/** Quotes a value as a JSON string. */
	public static String jsonQuote(String s) {
		if (s == null) return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default:
					if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	public static String quoteJson(String s) {
		return jsonQuote(s);
	}

	/** A quoted value becomes a JSON string; otherwise it is written as is (numbers, booleans, null). */
	public static String formatValue(String value, boolean quoted) {
		return quoted ? jsonQuote(value) : value;
	}

	public static String toJsonValue(String value, boolean quoted) {
		return formatValue(value, quoted);
	}

	/** Decodes the backslash escapes of a JSON string body. */
	public static String unescapeJson(String s) {
		if (s == null || s.indexOf('\\') < 0) return s;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length()) {
				sb.append(c);
				continue;
			}
			char n = s.charAt(++i);
			switch (n) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (i + 4 < s.length()) {
						sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
						i += 4;
					} else {
						sb.append(n);
					}
					break;
				default: sb.append(n);
			}
		}
		return sb.toString();
	}

	public static String encodeUrl(String s) {
		if (s == null) return null;
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** For the logged connection string: secrets are masked. */
	public static String escapeValue(String key, String value) {
		String k = key == null ? "" : key.toLowerCase();
		if (k.contains("password") || k.contains("secret") || k.contains("token")) return "********";
		return value;
	}

	// exceptions

	/** The exception's message, or its class name when it has none. */
	public static String errorMessage(Throwable e) {
		if (e == null) return "";
		String m = e.getMessage();
		return isEmpty(m) ? e.getClass().getName() : m;
	}

	public static String errorText(Throwable e) {
		return errorMessage(e);
	}

	public static String exceptionText(Throwable e) {
		return errorMessage(e);
	}

	public static String getErrorMessage(Throwable e) {
		return errorMessage(e);
	}

	public static String getMessage(Throwable e) {
		return errorMessage(e);
	}

	public static String toMessage(Throwable e) {
		return errorMessage(e);
	}

	public static String describe(Throwable e) {
		return errorMessage(e);
	}

	/** May return null when the throwable carries no message. */
	public static String messageOf(Throwable e) {
		return e == null ? null : e.getMessage();
	}

	public static String stackTraceText(Throwable e) {
		if (e == null) return "";
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	// files and paths

	public static String combinePath(String dir, String name) {
		if (isEmpty(dir)) return name;
		if (isEmpty(name)) return dir;
		return new File(dir, name).getPath();
	}

	public static String joinPath(String dir, String name) {
		return combinePath(dir, name);
	}

	/** The parent folder, or "" when there is none. */
	public static String getDirectory(String path) {
		if (isEmpty(path)) return "";
		String p = new File(path).getParent();
		return p == null ? "" : p;
	}

	public static String getDirectoryName(String path) {
		return getDirectory(path);
	}

	/** The file name without folder and extension. */
	public static String getBaseName(String path) {
		String n = new File(path).getName();
		int i = n.lastIndexOf('.');
		return i > 0 ? n.substring(0, i) : n;
	}

	/** The extension with its dot, or "". */
	public static String getExtension(String path) {
		String n = new File(path).getName();
		int i = n.lastIndexOf('.');
		return i > 0 ? n.substring(i) : "";
	}

	public static boolean isUrl(String path) {
		return path != null && path.matches("(?i)[a-z][a-z0-9+.-]+://.*");
	}

	public static boolean isRemotePath(String path) {
		return path != null && (isUrl(path) || path.startsWith("\\\\") || path.startsWith("//"));
	}

	public static boolean isAbsolutePath(String path) {
		return !isEmpty(path) && new File(path).isAbsolute();
	}

	public static String canonicalPath(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			return new File(path).getAbsolutePath();
		}
	}

	public static boolean exists(String path) {
		return !isEmpty(path) && new File(path).exists();
	}

	public static boolean isFile(String path) {
		return !isEmpty(path) && new File(path).isFile();
	}

	public static boolean fileExists(String path) {
		return isFile(path);
	}

	public static boolean directoryExists(String path) {
		return !isEmpty(path) && new File(path).isDirectory();
	}

	/** The files in the folder whose names match the wildcard (* and ?). */
	public static File[] listFiles(String dir, String wildcard) {
		String regex = "(?i)" + Pattern.quote(wildcard).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
		File[] files = new File(dir).listFiles((d, n) -> n.matches(regex));
		return files == null ? new File[0] : files;
	}

	public static String readFile(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/** The file name of a script, e.g. "Users.rsd" for "db/Users.rsd". */
	public static String getScriptPath(Object context, String script) {
		return new File(script).getName();
	}

	/** The object name of a script, e.g. "Users" for "db/Users.rsd". */
	public static String getScriptName(Object context, String script) {
		return getBaseName(script);
	}

	// items

	/** Copies every input value into the item; with overwrite off, names the item already holds keep their values. */
	public static void copyInputs(AuthContext inputs, AuthContext target, boolean overwrite) {
		for (String name : inputs.getNames()) {
			if (target.getValueCount(name) > 0) {
				if (!overwrite) continue;
				target.remove(name);
			}
			for (int i = 0; i < inputs.getValueCount(name); i++) {
				target.put(name + "#", inputs.getValue(name, i));
			}
		}
	}

	/** Hands the connection's settings to the auth item. */
	public static void configureAuth(AuthContext connection, AuthContext auth, boolean unused) {
		auth.setConnection(connection);
	}

	// dates

	/** A Windows file time (100-ns ticks since 1601-01-01 UTC) as a date. */
	public static DateFormatter parseFileTime(String value, DateFormatter defaults) {
		return new DateFormatter(new Date(Long.parseLong(value.trim()) / 10000L - 11644473600000L));
	}

	/** Without a format the form is detected; otherwise the .NET-style format is read. */
	public static DateFormatter parseDate(String value, DateFormatter defaults, String format) throws java.text.ParseException {
		if (isEmpty(format)) return DateFormatter.parse(value);
		StringBuilder p = new StringBuilder();
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			int n = 1;
			while (i + n < format.length() && format.charAt(i + n) == c) n++;
			String run = format.substring(i, i + n);
			if (c == '\'' || c == '"') {
				int end = format.indexOf(c, i + 1);
				if (end < 0) end = format.length();
				p.append('\'').append(format, i + 1, end).append('\'');
				i = end;
				continue;
			}
			if (c == 'f' || c == 'F') run = run.replace(c, 'S');
			else if (c == 't') run = "a";
			else if (c == 'z' || c == 'K') run = "XXX";
			else if (c == 'd' && n >= 3) run = n == 3 ? "EEE" : "EEEE";
			else if ("yMdHhms".indexOf(c) < 0 && Character.isLetter(c)) run = "'" + run + "'";
			p.append(run);
			i += n - 1;
		}
		return new DateFormatter(new SimpleDateFormat(p.toString(), Locale.US).parse(value.trim()));
	}

	/** The difference a - b in the given unit (millisecond, second, minute, hour or day). */
	public static long dateDiff(Date a, Date b, String unit) {
		long ms = a.getTime() - b.getTime();
		String u = unit.toLowerCase();
		if (u.startsWith("second")) return ms / 1000;
		if (u.startsWith("minute")) return ms / 60000;
		if (u.startsWith("hour")) return ms / 3600000;
		if (u.startsWith("day")) return ms / 86400000;
		return ms;
	}
}
