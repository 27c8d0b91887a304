package TelmeTec;

/**
 * Block engine whose subclasses transform the array data in place through process().
 */
abstract class BlockProcessor extends BlockMode {
	protected byte[] data;
	protected boolean enabled, hasInput, hasOutput;

	protected BlockProcessor(byte[] iv, int inBlock, int outBlock, int mode, int padding) {
		super(iv, inBlock, outBlock, mode, padding);
		data = workBuffer;
	}

	@Override
	protected void processSingle(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
		if (workBuffer.length != length) {
			workBuffer = new byte[length];
		}
		data = workBuffer;
		super.processSingle(input, inOffset, length, output, outOffset);
	}

	@Override
	protected void processBlock() throws Exception {
		process();
	}

	protected abstract void process() throws Exception;
}
