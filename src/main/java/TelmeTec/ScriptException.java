package TelmeTec;

/**
 * ExceptionFactoryError raised by the script handlers.
 */
public class ScriptException extends ExceptionFactoryError
{
	private static final long serialVersionUID = 1L;

	public ScriptException(String code, String message)
	{
		super(code, message);
	}
}
