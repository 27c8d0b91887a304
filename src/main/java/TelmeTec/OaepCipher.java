package TelmeTec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/** RSA decryption with OAEP (SHA-1, MGF1) or PKCS#1 v1.5 padding. */
public class OaepCipher
{
	private RsaPrivateKey key;

	public void init(RsaPrivateKey key)
	{
		this.key = key;
	}

	public byte[] decrypt(byte[] data, boolean oaep)
	{
		try
		{
			Cipher c = Cipher.getInstance(oaep ? "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" : "RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, key.key);
			return c.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new CryptoException(220, "RSA decryption failed: " + e.getMessage());
		}
	}
}
