package TelmeTec;

/**
 * Thrown by rsb:continue to resume the enclosing loop.
 */
public class ContinueException extends TransformException
{
	private static final long serialVersionUID = 1L;

	public ContinueException(Object element)
	{
		super("rsb:continue", "rsb:continue");
	}
}
