package TelmeTec;

/**
 * CertException raised by the RSA padding and the serializers.
 */
public class DatabaseException extends CertException
{
	private static final long serialVersionUID = 1L;

	public DatabaseException(int code, String message)
	{
		super(code, message);
	}

	public DatabaseException(Throwable cause)
	{
		super(cause);
	}

	public static String toMessage(Throwable e)
	{
		return describe(e);
	}
}
