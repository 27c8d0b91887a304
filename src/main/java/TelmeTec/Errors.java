package TelmeTec;

/** Makes the errors of the text functions run as connector operations. */
public class Errors {
	public static ConnectorException create(String code, String pattern, Object[] args) {
		return new ConnectorException(code, StringUtil.format(pattern, args));
	}
}
