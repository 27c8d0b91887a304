package TelmeTec;

/**
 * TransformException raised when a script fails.
 */
public class ScriptFailureException extends TransformException
{
	private static final long serialVersionUID = 1L;

	public ScriptFailureException(String code, String message)
	{
		super(code, message);
	}
}
