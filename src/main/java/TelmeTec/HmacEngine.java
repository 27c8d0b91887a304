package TelmeTec;

import java.security.GeneralSecurityException;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Computes an HMAC (algorithm 11: HMAC-SHA1) of the input with the key, raw or base64. */
class HmacEngine
{
	private String algorithm = "HmacSHA1";
	private byte[] input = new byte[0], key = new byte[0], hash = new byte[0];
	private boolean encoded;

	public HmacEngine(Object sink, Object lock)
	{
	}

	public void setEncoded(boolean value)
	{
		encoded = value;
	}

	public void setAlgorithm(int id)
	{
		if (id != 11)
			throw new CertException(602, "HMAC algorithm " + id + " is not supported.");
		algorithm = "HmacSHA1";
	}

	public void setInput(byte[] data)
	{
		input = data;
	}

	public void setKey(byte[] value)
	{
		key = value;
	}

	public void compute()
	{
		if (key.length == 0)
			throw new CertException(610, "No HMAC key specified.");
		try
		{
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(key, algorithm));
			hash = mac.doFinal(input);
			if (encoded)
				hash = Base64.getEncoder().encode(hash);
		}
		catch (GeneralSecurityException e)
		{
			throw new CertException(e, 602, "HMAC failed: " + CertException.describe(e));
		}
	}

	public byte[] getHash()
	{
		return hash;
	}
}
