package TelmeTec;

/**
 * Block transform engine. Modes: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS (CBC with ciphertext stealing).
 * Paddings: 1 None, 2 PKCS7, 3 Zeros, 4 ANSI X.923, 5 ISO 10126. The mode loops live in BlockMode.
 */
abstract class CipherCore implements CipherInstance {
	protected int blockSize;
	protected int mode;
	protected int padding;
	protected int tailLength = 0;
	protected byte[] chainValue;
	protected byte[] workBuffer;
	protected byte[] ctsBuffer;
	protected boolean streamMode = false;

	protected CipherCore(byte[] iv, int inBlock, int outBlock, int mode, int padding) {
		this.blockSize = inBlock;
		this.mode = mode;
		this.padding = padding;
		chainValue = new byte[inBlock];
		if (iv != null) {
			System.arraycopy(iv, 0, chainValue, 0, Math.min(iv.length, inBlock));
		}
		workBuffer = new byte[inBlock];
		ctsBuffer = new byte[2 * inBlock];
	}

	protected abstract void decryptEcb(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception;

	protected abstract void decryptCbc(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception;

	protected abstract void encryptCfb(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception;

	protected abstract void decryptCfb(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception;

	protected abstract void encryptOfb(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception;

	protected abstract void processSingle(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception;

	/**
	 * Runs the mode loop whose behaviour matches the mode number (the loop names in BlockMode
	 * do not): CBC and the leading CTS blocks chain, ECB works block by block, OFB feeds the
	 * register back, CFB feeds the ciphertext back.
	 */
	protected void process(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
		switch (mode) {
			case 1:
			case 5:
				decryptCbc(input, inOffset, length, output, outOffset);
				break;
			case 2:
				decryptEcb(input, inOffset, length, output, outOffset);
				break;
			case 3:
				encryptCfb(input, inOffset, length, output, outOffset);
				break;
			case 4:
				encryptOfb(input, inOffset, length, output, outOffset);
				break;
			default:
				throw new Exception("Unsupported cipher mode " + mode + ".");
		}
	}

	/**
	 * Transforms all but the last one to two blocks and keeps those in ctsBuffer (tailLength
	 * bytes) for ciphertext stealing. Returns the number of bytes written.
	 */
	protected int encryptEcb(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
		int tail = length <= blockSize ? length : length - ((length - 1) / blockSize - 1) * blockSize;
		int done = length - tail;

		if (done > 0) {
			process(input, inOffset, done, output, outOffset);
		}
		System.arraycopy(input, inOffset + done, ctsBuffer, 0, tail);
		tailLength = tail;
		return done;
	}
}
