package TelmeTec;

/**
 * ScriptFailureException raised by a script element, with optional details.
 */
public class ParseException extends ScriptFailureException
{
	private static final long serialVersionUID = 1L;

	private String details;

	public ParseException(String code, String message, Object element)
	{
		super(code, message);
	}

	public void setDetails(String details)
	{
		this.details = details;
	}
}
