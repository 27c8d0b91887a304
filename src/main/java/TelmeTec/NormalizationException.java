package TelmeTec;

/**
 * Raised when steps of a query normalization fail; the message names the step and the failures.
 */
public class NormalizationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NormalizationException(String step, java.util.List failures)
	{
		super(step + ": " + failures);
	}
}
