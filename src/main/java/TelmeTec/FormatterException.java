package TelmeTec;

/**
 * ServiceRuntimeException raised by the formatters.
 */
public class FormatterException extends ServiceRuntimeException
{
	private static final long serialVersionUID = 1L;

	public FormatterException(String code, String message)
	{
		super(code, message);
	}
}
