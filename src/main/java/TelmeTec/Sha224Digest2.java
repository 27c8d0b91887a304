package TelmeTec;

/**
 * HMAC-SHA224
 */
public class Sha224Digest2 extends HmacBase
{
	/**
	 * Constructor without parameter
	 */
	public Sha224Digest2() throws CryptoException2
	{
		this((byte[])null);
	}

	/**
		 * Constructor with template
		 * @param template
		 */
		public Sha224Digest2(byte[] template) throws CryptoException2
		{
			super("SHA224", template);
		}
}
