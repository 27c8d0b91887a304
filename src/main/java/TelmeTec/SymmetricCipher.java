package TelmeTec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A provider's symmetric cipher by short name ("3des", "aes", "rc2", "cast5", "rc4", ...) over
 * javax.crypto (CAST5, IDEA, Twofish and TEA from Bouncy Castle). Mode 1 is ECB, 2 is CBC;
 * process encrypts a buffer in place, without padding; createCipher and init set up update and
 * doFinal to encrypt or decrypt with padding.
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
	private Cipher streamCipher;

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
				cipher = open(Cipher.ENCRYPT_MODE, "/NoPadding");
			byte[] out = cipher.update(data);
			if (out != null)
				System.arraycopy(out, 0, data, 0, out.length);
		}
		catch (GeneralSecurityException | RuntimeException e)
		{
			throw failure(e);
		}
	}

	/** Sets the key and IV; update and doFinal then encrypt, with PKCS#5 padding for a block cipher. */
	public SymmetricCipher createCipher(byte[] key, byte[] iv) throws CipherException
	{
		return start(Cipher.ENCRYPT_MODE, key, iv);
	}

	/** Sets the key and IV; update and doFinal then decrypt and remove the PKCS#5 padding. */
	public SymmetricCipher init(byte[] key, byte[] iv) throws CipherException
	{
		return start(Cipher.DECRYPT_MODE, key, iv);
	}

	/** The block size in bytes; 1 for a stream cipher. */
	public int getBlockSize()
	{
		return blockBits == 0 ? 1 : blockBits / 8;
	}

	public int update(byte[] in, int offset, int length, byte[] out, int outOffset) throws CipherException
	{
		try
		{
			return streamCipher.update(in, offset, length, out, outOffset);
		}
		catch (GeneralSecurityException | RuntimeException e)
		{
			throw failure(e);
		}
	}

	public byte[] doFinal(byte[] in, int offset, int length) throws CipherException
	{
		try
		{
			return streamCipher.doFinal(in, offset, length);
		}
		catch (GeneralSecurityException | RuntimeException e)
		{
			throw failure(e);
		}
	}

	private SymmetricCipher start(int direction, byte[] key, byte[] iv) throws CipherException
	{
		setKey(key);
		setIv(iv);
		try
		{
			streamCipher = open(direction, "/PKCS5Padding");
		}
		catch (GeneralSecurityException | RuntimeException e)
		{
			throw failure(e);
		}
		return this;
	}

	private Cipher open(int direction, String padding) throws GeneralSecurityException
	{
		boolean stream = blockBits == 0;
		String transformation = algorithm + (stream ? "" : (mode == 1 ? "/ECB" : "/CBC") + padding);
		Cipher c;
		try
		{
			c = Cipher.getInstance(transformation);
		}
		catch (GeneralSecurityException e)
		{
			c = Cipher.getInstance(transformation, new BouncyCastleProvider());
		}
		SecretKeySpec spec = new SecretKeySpec(key, algorithm);
		if (stream || mode == 1)
			c.init(direction, spec);
		else
			c.init(direction, spec, new IvParameterSpec(iv != null ? iv : new byte[blockBits / 8]));
		return c;
	}

	private CipherException failure(Exception e)
	{
		return new CipherException("Symmetric algorithm " + algorithm + " failed: " + e.getMessage());
	}
}
