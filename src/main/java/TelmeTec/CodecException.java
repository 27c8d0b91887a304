package TelmeTec;

/**
 * CertException raised by the codecs and the database list.
 */
public class CodecException extends CertException
{
	private static final long serialVersionUID = 1L;

	public CodecException(int code, String message)
	{
		super(code, message);
	}

	public CodecException(String message)
	{
		super(message);
	}

	public static String wrap(Throwable e)
	{
		return describe(e);
	}
}
