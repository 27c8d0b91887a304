package TelmeTec;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * PBKDF2 (RFC 8018) with the HMAC named by the algorithm ("HmacSHA1", "hmac-sha256", ...); the
 * password is raw bytes, which the JDK's SecretKeyFactory does not take.
 */
public class HMac
{
	private String algorithm = "HmacSHA1";
	private int keyLength = 160;
	private byte[] salt = new byte[0];
	private int iterations = 1;
	private byte[] password = new byte[0];

	public void setAlgorithm(String name)
	{
		algorithm = "Hmac" + name.replaceAll("(?i)hmac|-", "").toUpperCase();
	}

	/** The length of the derived key in bits. */
	public void setKeyLength(int bits) { keyLength = bits; }
	public void setSalt(byte[] value) { salt = value; }
	public void setIterations(int count) { iterations = count; }
	public void setPassword(byte[] value) { password = value == null ? new byte[0] : value; }

	public byte[] derive() throws CryptoException2
	{
		try
		{
			Mac mac;
			try
			{
				mac = Mac.getInstance(algorithm);
			}
			catch (GeneralSecurityException e)
			{
				mac = Mac.getInstance(algorithm, new BouncyCastleProvider());
			}
			// SecretKeySpec refuses an empty key; HMAC pads keys with zeros, so one zero byte is the same key.
			mac.init(new SecretKeySpec(password.length == 0 ? new byte[1] : password, algorithm));
			byte[] out = new byte[(keyLength + 7) / 8];
			int hashLength = mac.getMacLength();
			for (int block = 1, done = 0; done < out.length; block++, done += hashLength)
			{
				mac.update(salt);
				mac.update(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
				byte[] u = mac.doFinal();
				byte[] t = u.clone();
				for (int i = 1; i < iterations; i++)
				{
					u = mac.doFinal(u);
					for (int j = 0; j < t.length; j++)
						t[j] ^= u[j];
				}
				System.arraycopy(t, 0, out, done, Math.min(hashLength, out.length - done));
			}
			return out;
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			throw new CryptoException2("PBKDF2 with " + algorithm + " failed: " + e.getMessage());
		}
	}
}
