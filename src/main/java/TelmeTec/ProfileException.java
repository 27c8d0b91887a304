package TelmeTec;

/**
 * TransformException raised by the profile settings.
 */
public class ProfileException extends TransformException
{
	private static final long serialVersionUID = 1L;

	public ProfileException(String code, String message)
	{
		super(code, message);
	}
}
