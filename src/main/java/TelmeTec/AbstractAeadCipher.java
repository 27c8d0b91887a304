package TelmeTec;

/**
 * Authenticated-encryption algorithm object: legal block, key and nonce sizes, the tag (MAC) size
 * in bits, the key and the nonce.
 */
public abstract class AbstractAeadCipher {
	protected KeySizeSpec[] blockSizes;
	protected KeySizeSpec[] keySizes;
	protected KeySizeSpec[] nonceSizes;
	protected int keySize;
	protected int blockSize;
	protected int macSize;
	protected byte[] key;
	protected byte[] nonce;

	public abstract void generateKey() throws CipherException;

	public abstract void generateNonce() throws CipherException;

	public abstract AeadEngine createEncryptor(byte[] key, byte[] iv, byte[] associatedData) throws CipherException;

	public abstract AeadEngine createDecryptor(byte[] key, byte[] iv, byte[] associatedData, byte[] tag) throws CipherException;

	/**
	 * Tags of 32 bits up to the block size, in whole bytes.
	 */
	public void setMacSize(int bits) throws CipherException {
		if (bits < 32 || bits > blockSize || bits % 8 != 0) {
			throw new CipherException("Invalid MAC size: " + bits + " bits.");
		}
		macSize = bits;
	}

	public int getMacSize() {
		return macSize;
	}

	public void setKey(byte[] value) throws CipherException {
		if (value == null || !CryptoUtil.isValidKeySize(keySizes, value.length * 8)) {
			throw new CipherException("Invalid key size.");
		}
		key = (byte[]) value.clone();
		keySize = value.length * 8;
	}

	public byte[] getKey() {
		return key;
	}

	public void setNonce(byte[] value) throws CipherException {
		if (value == null || !CryptoUtil.isValidKeySize(nonceSizes, value.length * 8)) {
			throw new CipherException("Invalid nonce size.");
		}
		nonce = (byte[]) value.clone();
	}
}
