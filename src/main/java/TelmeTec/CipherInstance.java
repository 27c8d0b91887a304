package TelmeTec;

/**
 * A keyed transform that encrypts or decrypts a whole message in one call.
 */
public interface CipherInstance {
	byte[] doFinal(byte[] input, int offset, int length) throws Exception;
}
