package TelmeTec;

/**
 * Raised when a required argument is null; the message names the argument.
 */
public class NullInputException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public NullInputException(String name)
	{
		super(name);
	}
}
