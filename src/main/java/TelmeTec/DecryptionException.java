package TelmeTec;

/**
 * CertException raised when enveloped data cannot be decrypted.
 */
public class DecryptionException extends CertException
{
	private static final long serialVersionUID = 1L;

	public DecryptionException(int code, String message)
	{
		super(code, message);
	}
}
