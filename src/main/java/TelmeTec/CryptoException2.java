package TelmeTec;

/**
 * HashException raised by the keyed hash algorithms.
 */
public class CryptoException2 extends HashException
{
	private static final long serialVersionUID = 1L;

	public CryptoException2(String message)
	{
		super(message);
	}
}
