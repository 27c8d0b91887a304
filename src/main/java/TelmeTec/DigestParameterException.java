package TelmeTec;

/**
 * CertException raised by the digest and DER encoding components.
 */
public class DigestParameterException extends CertException
{
	private static final long serialVersionUID = 1L;

	public DigestParameterException(int code, String message)
	{
		super(code, message);
	}

	public DigestParameterException(String message)
	{
		super(message);
	}

	public DigestParameterException(Throwable cause, int code, String message)
	{
		super(cause, code, message);
	}
}
