package TelmeTec;

import java.io.File;
import java.util.Base64;

/**
 * Helpers of the public-key and random components: engine and algorithm names, base64 into
 * buffers, digest feeding, seeds and byte packing.
 */
public class BitUtil
{
	/** Hash algorithm numbers of the HashAlgorithm property. */
	private static final String[] HASH_NAMES = { "SHA1", "MD5", "SHA256", "SHA384", "SHA512", "SHA224" };

	public static Object createEngine(String name) throws EngineException
	{
		if (name.equalsIgnoreCase("elgamal"))
			return new ElGamalEngine();
		throw new EngineException(101, "Unsupported engine: " + name + ".");
	}

	/** The JCA name of a public-key algorithm. */
	public static String getAlgorithm(String name)
	{
		return name.toUpperCase();
	}

	public static String hashAlgorithmName(int id)
	{
		if (id < 0 || id >= HASH_NAMES.length)
			throw new RandomException(101, "Unsupported hash algorithm: " + id + ".");
		return HASH_NAMES[id];
	}

	public static boolean fileExists(String path)
	{
		return new File(path).exists();
	}

	/** Appends the bytes of base64 text (line breaks allowed) to out. */
	public static void decode(String text, ByteBuffer2 out)
	{
		out.write(Base64.getMimeDecoder().decode(text));
	}

	/** Appends the base64 text of the first length bytes to out. */
	public static void encode(byte[] data, int length, ByteBuffer2 out)
	{
		out.write(Base64.getEncoder().encode(java.util.Arrays.copyOf(data, length)));
	}

	public static void decodeBase64(String text, TextBuffer2 out)
	{
		out.append(Base64.getMimeDecoder().decode(text));
	}

	public static void encodeBase64(byte[] data, int length, TextBuffer2 out)
	{
		out.append(Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(data, length)));
	}

	/**
	 * Feeds length bytes to the digest; with last set it finishes the hash into target.
	 */
	public static void updateDigest(Digest digest, byte[] data, int length, boolean last, ByteBuffer2 target)
	{
		if (last)
		{
			digest.transformFinalBlock(data, 0, length);
			target.setBytes(digest.getHash());
		}
		else
			digest.transformBlock(data, 0, length, null, 0);
	}

	/** Big-endian int of the first (at most 4) bytes from off. */
	public static int toInt(byte[] b, int off, int len)
	{
		return (int) ByteConverter.toLong(b, off, Math.min(len, 4));
	}

	public static byte[] newSeed()
	{
		return CryptoUtil.randomBytes(16);
	}

	public static void appendBytes(byte[] data, int length, TextBuffer2 out)
	{
		out.appendBytes(data, length);
	}
}
