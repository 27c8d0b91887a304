package TelmeTec;

import javax.crypto.Cipher;

/**
 * A keyed block function over a JDK cipher without padding: processBlock transforms whole blocks.
 */
class BlockEngine {
	protected Cipher cipher;

	BlockEngine(Cipher cipher) {
		this.cipher = cipher;
	}

	public void processBlock(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
		cipher.update(input, inOffset, length, output, outOffset);
	}
}
