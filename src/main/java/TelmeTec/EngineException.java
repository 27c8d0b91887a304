package TelmeTec;

/**
 * CertException raised by the public-key engines.
 */
public class EngineException extends CertException
{
	private static final long serialVersionUID = 1L;

	public EngineException(int code, String message)
	{
		super(code, message);
	}
}
