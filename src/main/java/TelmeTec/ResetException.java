package TelmeTec;

/**
 * CryptoException2 raised when a digest or provider cannot be reset or created.
 */
public class ResetException extends CryptoException2
{
	private static final long serialVersionUID = 1L;

	public ResetException(String message)
	{
		super(message);
	}
}
