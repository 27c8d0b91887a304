package TelmeTec;

/**
 * Hash algorithm that takes a key (an HMAC).
 */
abstract class KeyedHashAlgorithm extends Digest {
	protected byte[] keyValue;

	public void setKey(byte[] key) throws CryptoException2 {
		keyValue = (byte[]) key.clone();
	}
}
