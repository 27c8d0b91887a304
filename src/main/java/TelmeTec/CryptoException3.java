package TelmeTec;

/**
 * CryptoException raised by the hashing and cipher helpers.
 */
public class CryptoException3 extends CryptoException
{
	private static final long serialVersionUID = 1L;

	public CryptoException3(int code, String message)
	{
		super(code, message);
	}
}
