package TelmeTec;

/**
 * Raised when a property of an item cannot be read or written.
 */
public class PropertyException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public PropertyException(String message)
	{
		super(message);
	}
}
