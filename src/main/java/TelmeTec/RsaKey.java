package TelmeTec;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * An RSA key: the public part, and the private part when it is held.
 */
public class RsaKey
{
	public RSAPublicKey publicKey;
	public RSAPrivateKey privateKey;
}
