package TelmeTec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** StringUtil under another name, with the byte and character helpers its callers add. */
public class TextUtil extends StringUtil {
	public static String decode(byte[] data, String charset) {
		return new String(data, Charset.forName(charset));
	}

	public static String decodeUtf8(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	/** True when the text holds a %XX escape. */
	public static boolean isEncoded(String s) {
		return s != null && s.matches("(?s).*%[0-9A-Fa-f]{2}.*");
	}

	public static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	public static String toHex(int value) {
		return Integer.toHexString(value);
	}
}
