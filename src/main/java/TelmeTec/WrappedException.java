package TelmeTec;

/**
 * Error that carries the text of another failure.
 */
public class WrappedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WrappedException(String message)
	{
		super(message);
	}
}
