package TelmeTec;

/**
 * TransformException raised by the result sets, functions and replication.
 */
public class ModException extends TransformException
{
	private static final long serialVersionUID = 1L;

	public ModException(String code, String message)
	{
		super(code, message);
	}
}
