package TelmeTec;

/**
 * QueryException raised by the data connection.
 */
public class DriverException extends QueryException
{
	private static final long serialVersionUID = 1L;

	public DriverException(String code, String message)
	{
		super(code, message);
	}
}
