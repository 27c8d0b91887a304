package TelmeTec;

/**
 * Provider-level cipher: process transforms a buffer in place.
 */
public abstract class CipherBase2 {
	public abstract void process(byte[] data);
}
