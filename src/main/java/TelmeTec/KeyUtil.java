package TelmeTec;

/** Keys of certificate entries in the form the ciphers take. */
public class KeyUtil
{
	/** The entry's private key: an RsaPrivateKey for RSA, else the key as held. */
	public static Object getPrivateKey(CertEntry entry)
	{
		if (entry.getKeyType() == 1)
			return new RsaPrivateKey(entry.getPrivateKey());
		return entry.getPrivateKey();
	}
}
