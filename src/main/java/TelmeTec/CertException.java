package TelmeTec;

/**
 * Error with a numeric code raised by the certificate, key and cipher components.
 */
public class CertException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private int code;

	public CertException(String message)
	{
		super(message);
	}

	public CertException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	/** Wraps an exception, keeping its message and its code when it has one. */
	public CertException(Throwable cause)
	{
		super(describe(cause), cause);
		if (cause instanceof CertException)
			code = ((CertException) cause).getCode();
	}

	public CertException(Throwable cause, int code, String message)
	{
		super(message, cause);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/** The message text of an exception, or its class name when it has none. */
	public static String describe(Throwable e)
	{
		String message = e.getMessage();
		return message != null ? message : e.toString();
	}

	public static String messageOf(Throwable e)
	{
		return describe(e);
	}
}
