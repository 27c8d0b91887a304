package TelmeTec;

/**
 * Raised by the XML handlers.
 */
public class XmlException4 extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public XmlException4(String message)
	{
		super(message);
	}
}
