package TelmeTec;

/**
 * ProviderException raised by the cache.
 */
public class AppException extends ProviderException
{
	private static final long serialVersionUID = 1L;

	public AppException(String code, String message)
	{
		super(code, message);
	}
}
