package TelmeTec;

import java.security.interfaces.RSAPublicKey;

/**
 * Key helpers over certificates.
 */
public class KeyStoreUtil
{
	/** The RSA key of a certificate, as the RSA engine takes it. */
	public static Object extractKey(CertEntry certificate)
	{
		KeyObject key = new KeyObject();
		if (certificate.getPublicKey() instanceof RSAPublicKey)
			key.publicKey = (RSAPublicKey) certificate.getPublicKey();
		return key;
	}

	/** Throws when the key holds no RSA key. */
	public static void checkKey(KeyObject key)
	{
		if (key.publicKey == null && key.privateKey == null)
			throw new CertException(121, "The certificate holds no RSA key.");
	}
}
