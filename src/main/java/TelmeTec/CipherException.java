package TelmeTec;

/**
 * CertException raised when a symmetric algorithm or key is not usable.
 */
public class CipherException extends CertException
{
	private static final long serialVersionUID = 1L;

	public CipherException(String message)
	{
		super(message);
	}
}
