package TelmeTec;

/**
 * OperationException raised by the connectors.
 */
public class ConnectorException extends OperationException
{
	private static final long serialVersionUID = 1L;

	public ConnectorException(String code, String message)
	{
		super(code, message);
	}
}
