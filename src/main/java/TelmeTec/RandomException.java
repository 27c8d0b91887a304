package TelmeTec;

/**
 * CertException raised by the random, certificate manager and RSA components.
 */
public class RandomException extends CertException
{
	private static final long serialVersionUID = 1L;

	public RandomException(int code, String message)
	{
		super(code, message);
	}

	public RandomException(Throwable cause)
	{
		super(cause);
	}
}
