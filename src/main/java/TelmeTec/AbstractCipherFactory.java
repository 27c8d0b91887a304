package TelmeTec;

/**
 * Symmetric algorithm object: legal key sizes, the key, and the mode (1 CBC) and padding (2 PKCS7)
 * its transforms use.
 */
public abstract class AbstractCipherFactory {
	protected KeySizeSpec[] keySizes;
	protected int keySize;
	protected byte[] keyBytes;
	protected int mode = 1;
	protected int padding = 2;

	public abstract CipherInstance createEncryptor(byte[] key, byte[] iv) throws CipherException;

	public abstract CipherInstance createDecryptor(byte[] key, byte[] iv) throws CipherException;

	public void initKey(byte[] key) throws CipherException {
		if (key == null || !CryptoUtil.isValidKeySize(keySizes, key.length * 8)) {
			throw new CipherException("Invalid key size.");
		}
		keyBytes = (byte[]) key.clone();
		keySize = key.length * 8;
	}

	/**
	 * Sets DES odd parity in the low bit of each of the 8 bytes at offset.
	 */
	protected void adjustKeyBits(byte[] key, int offset) {
		for (int i = offset; i < offset + 8; i++) {
			int b = key[i] & 0xfe;
			key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
		}
	}
}
