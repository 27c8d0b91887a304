package TelmeTec;

/**
 * Unchecked error with an optional code, the root of the code-and-message chain.
 */
public class ServiceRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private String errorCode;

	public ServiceRuntimeException(String message)
	{
		super(message);
	}

	public ServiceRuntimeException(Throwable cause)
	{
		super(cause);
	}

	public ServiceRuntimeException(String code, String message)
	{
		super(message);
		errorCode = code;
	}

	public String getErrorCode()
	{
		return errorCode;
	}
}
