package TelmeTec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A provider's symmetric cipher by short name ("3des", "aes", "rc2", "cast5", "rc4", ...) over
 * javax.crypto (CAST5, IDEA, Twofish and TEA from Bouncy Castle). Mode 1 is ECB, 2 is CBC;
 * process encrypts a buffer in place, without padding.
 */
public class SymmetricCipher extends CipherBase2
{
	private final String algorithm;
	private int keyBits;
	private int blockBits;
	private int mode = 2;
	private byte[] key;
	private byte[] iv;
	private Cipher cipher;

	public SymmetricCipher(String name)
	{
		String n = name.toLowerCase();
		algorithm = n.equals("3des") || n.equals("tripledes") ? "DESede" : n.equals("cast128") ? "CAST5"
				: n.equals("rc4") || n.equals("arcfour") ? "ARCFOUR" : n.equals("blowfish") ? "Blowfish"
				: n.equals("twofish") ? "Twofish" : n.toUpperCase();
		blockBits = algorithm.equals("AES") || algorithm.equals("Twofish") ? 128 : algorithm.equals("ARCFOUR") ? 0 : 64;
	}

	public void setKeyBits(int bits) { keyBits = bits; }
	public int getKeyBits() { return key != null ? key.length * 8 : keyBits; }
	public void setBlockBits(int bits) { blockBits = bits; }
	public int getBlockBits() { return blockBits; }

	public void setKey(byte[] value) { key = value; cipher = null; }
	public void setIv(byte[] value) { iv = value; cipher = null; }
	public void setMode(int value) { mode = value; cipher = null; }

	@Override
	public void process(byte[] data) throws CipherException
	{
		try
		{
			if (cipher == null)
			{
				boolean stream = blockBits == 0;
				String transformation = algorithm + (stream ? "" : (mode == 1 ? "/ECB" : "/CBC") + "/NoPadding");
				try
				{
					cipher = Cipher.getInstance(transformation);
				}
				catch (GeneralSecurityException e)
				{
					cipher = Cipher.getInstance(transformation, new BouncyCastleProvider());
				}
				SecretKeySpec spec = new SecretKeySpec(key, algorithm);
				if (stream || mode == 1)
					cipher.init(Cipher.ENCRYPT_MODE, spec);
				else
					cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv != null ? iv : new byte[blockBits / 8]));
			}
			byte[] out = cipher.update(data);
			if (out != null)
				System.arraycopy(out, 0, data, 0, out.length);
		}
		catch (GeneralSecurityException | RuntimeException e)
		{
			throw new CipherException("Symmetric algorithm " + algorithm + " failed: " + e.getMessage());
		}
	}
}
