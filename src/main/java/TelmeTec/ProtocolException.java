package TelmeTec;

/**
 * Error of the wire protocol.
 */
public class ProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ProtocolException(int code, String message)
	{
		super(message);
	}

	public ProtocolException(String code, String message)
	{
		super(message);
	}
}
