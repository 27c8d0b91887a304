package TelmeTec;

/** Makes the errors of the SQL and text functions: the code and the message with {0}, {1}, ... filled in. */
public class FunctionErrors {
	public static ModException create(String code, String pattern, Object[] args) {
		return new ModException(code, StringUtil.format(pattern, args));
	}

	/** The message in the user's language; messages are kept in English. */
	public static String localize(String message) {
		return message;
	}
}
