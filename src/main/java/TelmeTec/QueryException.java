package TelmeTec;

/**
 * OAuthException raised by the cursors and lookups.
 */
public class QueryException extends OAuthException
{
	private static final long serialVersionUID = 1L;

	public QueryException(String code, String message)
	{
		super(code, message);
	}
}
