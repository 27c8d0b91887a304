package TelmeTec;

/**
 * Hash algorithm base. Subclasses hash through the update and doFinal hooks; transformBlock feeds
 * data, transformFinalBlock and computeHash finish the hash (kept for getHash) and start over.
 */
public abstract class Digest implements Cloneable {
	protected int hashSizeValue;
	protected byte[] hashValue;

	protected abstract void update(byte[] data, int offset, int length) throws CryptoException2;

	protected abstract byte[] doFinal() throws CryptoException2;

	public abstract void reset() throws CryptoException2;

	/**
	 * A digest of the named algorithm ("MD5", "SHA1", "SHA224", ..., "RIPEMD160") over the JDK.
	 */
	public static Digest getInstance(String algorithm) throws CryptoException2 {
		return new DigestBase(algorithm, null);
	}

	public int getHashSizeBits() {
		return hashSizeValue;
	}

	public byte[] computeHash(byte[] data) throws CryptoException2 {
		update(data, 0, data.length);
		hashValue = doFinal();
		reset();
		return getHash();
	}

	/**
	 * The hash of data alone; the digest starts over afterwards.
	 */
	public byte[] digest(byte[] data) throws CryptoException2 {
		return computeHash(data);
	}

	public int transformBlock(byte[] input, int offset, int length, byte[] output, int outOffset) throws CryptoException2 {
		update(input, offset, length);
		if (output != null && (output != input || outOffset != offset)) {
			System.arraycopy(input, offset, output, outOffset, length);
		}
		return length;
	}

	public byte[] transformFinalBlock(byte[] input, int offset, int length) throws CryptoException2 {
		update(input, offset, length);
		hashValue = doFinal();
		reset();
		byte[] copy = new byte[length];
		System.arraycopy(input, offset, copy, 0, length);
		return copy;
	}

	public int getDigestSize() {
		return getHashSizeBits() / 8;
	}

	/**
	 * Finishes the hash of the data fed so far, keeps it for getHash and starts over.
	 */
	public byte[] getDigestBytes() throws CryptoException2 {
		hashValue = doFinal();
		reset();
		return getHash();
	}

	public int process(byte[] input, int offset, int length, byte[] output, int outOffset) throws CryptoException2 {
		return transformBlock(input, offset, length, output, outOffset);
	}

	public byte[] getHash() {
		return hashValue == null ? null : (byte[]) hashValue.clone();
	}
}
