package TelmeTec;

/**
 * ConnectionErrors under the name the Graph providers use.
 */
public class ExceptionFactory {
	public static ODataException create(String code, String pattern, Object[] args) {
		return ConnectionErrors.create(code, pattern, args);
	}
}
