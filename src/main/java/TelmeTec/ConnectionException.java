package TelmeTec;

/**
 * FormatterException raised by the connection settings.
 */
public class ConnectionException extends FormatterException
{
	private static final long serialVersionUID = 1L;

	public ConnectionException(String code, String message)
	{
		super(code, message);
	}
}
