package TelmeTec;

/**
 * CryptoException raised when a keyed hash cannot be built.
 */
public class HashException extends CryptoException
{
	private static final long serialVersionUID = 1L;

	public HashException(String message)
	{
		super(message);
	}
}
