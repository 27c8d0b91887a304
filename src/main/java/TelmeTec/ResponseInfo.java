package TelmeTec;

/**
 * A MySQL error: error number, SQLSTATE and message, as sent in an ERR packet.
 */
public class ResponseInfo {
	public static final ResponseInfo ACCESS_DENIED = new ResponseInfo(1045, "28000", "Access denied.");
	public static final ResponseInfo COMMAND_FAILED = new ResponseInfo(1047, "08S01", "Unknown command.");
	public static final ResponseInfo HANDSHAKE_FAILED = new ResponseInfo(1043, "08S01", "Bad handshake.");
	public static final ResponseInfo UNKNOWN_DATABASE = new ResponseInfo(1049, "42000", "Unknown database.");
	public static final ResponseInfo QUERY_FAILED = new ResponseInfo(1105, "HY000", "Unknown error.");
	/** Builds the answer to a statement with a syntax error. */
	public static final ResponseInfo errorBuilder = new ResponseInfo(1064, "42000", "Syntax error.");

	private int code;
	private String sqlState;
	private String message;

	public ResponseInfo(int code, String sqlState, String message) {
		this.code = code;
		this.sqlState = sqlState;
		this.message = message;
	}

	public ResponseInfo withMessage(String text) {
		return new ResponseInfo(code, sqlState, text);
	}

	public ResponseInfo build(String text) {
		return withMessage(text);
	}

	public int getCode() {
		return code;
	}

	public String getSqlState() {
		return sqlState;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return code + " (" + sqlState + "): " + message;
	}
}
