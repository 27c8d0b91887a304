package TelmeTec;

/**
 * DriverException raised by the keyed collections.
 */
public class CollectionException extends DriverException
{
	private static final long serialVersionUID = 1L;

	public CollectionException(String code, String message)
	{
		super(code, message);
	}
}
