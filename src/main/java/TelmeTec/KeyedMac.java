package TelmeTec;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A provider's keyed hash (HMAC of the named digest); initKey sets the key before use.
 */
public class KeyedMac extends DigestBase
{
	private final String macName;
	private javax.crypto.Mac mac;

	public KeyedMac(String algorithm)
	{
		String name = algorithm.toUpperCase().startsWith("HMAC") ? algorithm.substring(4) : algorithm;
		macName = "Hmac" + name.replace("-", "").toUpperCase();
	}

	public void initKey(byte[] key) throws CipherException
	{
		try
		{
			try
			{
				mac = javax.crypto.Mac.getInstance(macName);
			}
			catch (GeneralSecurityException e)
			{
				mac = javax.crypto.Mac.getInstance(macName, new BouncyCastleProvider());
			}
			mac.init(new SecretKeySpec(key, macName));
			hashSize = mac.getMacLength() * 8;
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			throw new CipherException("Keyed hash " + macName + " is not supported: " + e.getMessage());
		}
	}

	@Override
	protected void update(byte[] data, int offset, int length)
	{
		mac.update(data, offset, length);
	}

	@Override
	protected byte[] finalizeDigest()
	{
		hashValue = mac.doFinal();
		return hashValue;
	}

	@Override
	public void reset()
	{
		if (mac != null)
			mac.reset();
	}
}
