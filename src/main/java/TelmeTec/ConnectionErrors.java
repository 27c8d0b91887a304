package TelmeTec;

/**
 * Makes the errors the OData providers throw: the code and the message with {0}, {1}, ...
 * filled from the arguments.
 */
public class ConnectionErrors {
	public static ODataException createException(String code, String pattern, Object[] args) {
		return new ODataException(code, StringUtil.format(pattern, args));
	}

	public static ODataException create(String code, String pattern, Object[] args) {
		return createException(code, pattern, args);
	}

	public static ODataException createError(String code, String message) {
		return new ODataException(code, message);
	}
}
