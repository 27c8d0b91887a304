package TelmeTec;

/**
 * ScriptException raised by the OAuth settings.
 */
public class OAuthException extends ScriptException
{
	private static final long serialVersionUID = 1L;

	public OAuthException(String code, String message)
	{
		super(code, message);
	}
}
