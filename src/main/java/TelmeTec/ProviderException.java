package TelmeTec;

/**
 * ConnectionException raised by the providers.
 */
public class ProviderException extends ConnectionException
{
	private static final long serialVersionUID = 1L;

	public ProviderException(String code, String message)
	{
		super(code, message);
	}
}
