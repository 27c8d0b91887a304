package TelmeTec;

/**
 * Error of a statement run by the server, with its code.
 */
public class SqlException extends Exception
{
	private static final long serialVersionUID = 1L;

	private int code;

	public SqlException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
