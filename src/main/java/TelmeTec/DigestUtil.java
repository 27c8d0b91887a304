package TelmeTec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Digests by the short names MD5, SHA1, SHA256 and the like. */
class DigestUtil
{
	static byte[] digest(String algorithm, byte[] data)
	{
		String name = algorithm.toUpperCase().startsWith("SHA") && algorithm.indexOf('-') < 0 ? "SHA-" + algorithm.substring(3) : algorithm;
		try
		{
			return MessageDigest.getInstance(name).digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new CryptoException(281, "Unsupported digest algorithm \"" + algorithm + "\".");
		}
	}
}
