package TelmeTec;

/**
 * A signature algorithm of a crypto provider, over a pre-computed hash. It is the Mac that
 * CryptoUtil.createMac hands out; the length is the signature length in bytes, 0 until set.
 */
public abstract class SignatureProvider implements Mac
{
	private int length;

	public abstract byte[] sign(byte[] hash, String hashAlgorithm) throws CipherException;

	public abstract boolean verify(byte[] hash, String hashAlgorithm, byte[] signature) throws CipherException;

	public void setLength(int macLength) { length = macLength; }

	public int getLength() { return length; }
}
