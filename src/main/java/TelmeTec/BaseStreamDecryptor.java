package TelmeTec;

/** Base of the stream decryptors: holds the handler that receives their output. */
public class BaseStreamDecryptor
{
	protected StreamHandler handler;

	public BaseStreamDecryptor(StreamHandler handler)
	{
		this.handler = handler;
	}
}
