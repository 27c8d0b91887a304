package TelmeTec;

/**
 * Error of a protocol packet.
 */
public class PacketException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PacketException(String message)
	{
		super(message);
	}
}
