package TelmeTec;

/**
 * Error of an expression at a position.
 */
public class EvaluationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public EvaluationException(int position, String message)
	{
		super(message);
	}
}
