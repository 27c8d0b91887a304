package TelmeTec;

/** Parses setting values. */
public class BooleanParser {
	/** 1, y, yes and true (any case) are true; anything else is false. */
	public static boolean parse(String value) {
		String v = value == null ? "" : value.trim().toLowerCase();
		return v.equals("1") || v.equals("y") || v.equals("yes") || v.equals("true");
	}

	public static int toInt(String value) {
		return Integer.parseInt(value.trim());
	}
}
