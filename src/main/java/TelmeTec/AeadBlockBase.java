package TelmeTec;

/**
 * Decrypt-side stream engine: finishBlock transforms buffer, processBytes is the entry.
 */
abstract class AeadBlockBase extends BlockModeBase {
	protected AeadBlockBase(byte[] iv, int inBlock, int outBlock, int mode, int padding) {
		super(iv, inBlock, outBlock, mode, padding);
	}

	@Override
	protected void processBlock() throws Exception {
		finishBlock();
	}

	protected abstract void finishBlock() throws Exception;

	public byte[] processBytes(byte[] input, int offset, int length) throws Exception {
		return doFinal(input, offset, length);
	}
}
