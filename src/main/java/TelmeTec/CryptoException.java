package TelmeTec;

/**
 * CertException raised by the codec, digest and network components.
 */
public class CryptoException extends CertException
{
	private static final long serialVersionUID = 1L;

	public CryptoException(int code, String message)
	{
		super(code, message);
	}

	public CryptoException(String message)
	{
		super(message);
	}
}
