package TelmeTec;

import java.security.PrivateKey;

/** An RSA private key handed to the RSA ciphers. */
public class RsaPrivateKey extends RsaKey
{
	final PrivateKey key;

	public RsaPrivateKey(PrivateKey key)
	{
		this.key = key;
		if (key instanceof java.security.interfaces.RSAPrivateKey)
			privateKey = (java.security.interfaces.RSAPrivateKey) key;
	}
}
