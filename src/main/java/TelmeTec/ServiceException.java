package TelmeTec;

/**
 * AppException raised by the server, settings and service components.
 */
public class ServiceException extends AppException
{
	private static final long serialVersionUID = 1L;

	public ServiceException(String code, String message)
	{
		super(code, message);
	}

	/** The message is a {0}-style pattern filled with the arguments. */
	public ServiceException(String code, String message, Object... args)
	{
		super(code, StringUtil.format(message, args));
	}
}
