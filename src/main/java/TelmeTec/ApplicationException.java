package TelmeTec;

/**
 * TransformException raised by the JSON elements.
 */
public class ApplicationException extends TransformException
{
	private static final long serialVersionUID = 1L;

	public ApplicationException(String code, String message)
	{
		super(code, message);
	}
}
