/*
 * Configures DigestBase for SHA224; the no-argument constructor passes a null hash.
 */
package TelmeTec;

/**
 * <p>The SHA-224 digest provider.</p>
 */
public class Sha224Digest extends DigestBase 
{
	public Sha224Digest() throws ResetException
	{
		this(null);
	}

	public Sha224Digest(byte[] hash) throws ResetException
	{
		super("SHA224", hash);
	}
}
