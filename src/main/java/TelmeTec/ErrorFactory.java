package TelmeTec;

/** Builds the driver's errors from a code and a {0}-style message. */
public class ErrorFactory {
	public static DriverException create(String code, String text, Object... args) {
		return new DriverException(code, format(text, args));
	}

	public static String format(String text, Object... args) {
		return StringUtil.format(text, args);
	}
}
