package TelmeTec;

/**
 * SqlException raised by the metadata calls of a client session.
 */
public class MetadataException extends SqlException
{
	private static final long serialVersionUID = 1L;

	public MetadataException(int code, String message)
	{
		super(code, message);
	}
}
