package TelmeTec;

/**
 * Block engine that hands each block to processBlocks; operation is the cipher mode.
 */
abstract class BlockCipherStream extends BlockCipherBase {
	protected boolean canEncrypt, canDecrypt;
	protected int operation;

	protected BlockCipherStream(byte[] iv, int inBlock, int outBlock, int mode, int padding) {
		super(iv, inBlock, outBlock, mode, padding);
		operation = mode;
	}

	@Override
	protected void processBlock() throws Exception {
		processBlocks();
	}

	protected abstract void processBlocks() throws Exception;
}
