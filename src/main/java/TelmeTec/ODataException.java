package TelmeTec;

/**
 * CollectionException raised by the OData service.
 */
public class ODataException extends CollectionException
{
	private static final long serialVersionUID = 1L;

	public ODataException(String code, String message)
	{
		super(code, message);
	}
}
