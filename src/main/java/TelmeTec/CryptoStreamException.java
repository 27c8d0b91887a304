package TelmeTec;

/**
 * CertException raised while reading an encrypted stream.
 */
public class CryptoStreamException extends CertException
{
	private static final long serialVersionUID = 1L;

	public CryptoStreamException(int code, String message)
	{
		super(code, message);
	}
}
