package TelmeTec;

import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

/**
 * A DSA key: the public part, and the private part when it is held.
 */
public class DsaKey
{
	public DSAPublicKey publicKey;
	public DSAPrivateKey privateKey;
	/** The q parameter as unsigned bytes; its length is the smallest hash DSA takes. */
	public byte[] qBytes;
}
