package TelmeTec;

/**
 * ServiceException raised by the operations.
 */
public class OperationException extends ServiceException
{
	private static final long serialVersionUID = 1L;

	public OperationException(String code, String message)
	{
		super(code, message);
	}
}
