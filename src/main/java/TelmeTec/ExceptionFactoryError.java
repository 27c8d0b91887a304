package TelmeTec;

/**
 * ConnectorException built by the exception factory.
 */
public class ExceptionFactoryError extends ConnectorException
{
	private static final long serialVersionUID = 1L;

	public ExceptionFactoryError(String code, String message)
	{
		super(code, message);
	}
}
