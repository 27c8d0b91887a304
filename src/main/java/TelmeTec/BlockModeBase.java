package TelmeTec;

/**
 * Stream-style engine: a single call's whole input is handed to processBlock in buffer, which the
 * subclass may replace with its result.
 */
abstract class BlockModeBase extends BlockMode {
	protected byte[] buffer;
	protected boolean requiresIv, requiresMac;

	protected BlockModeBase(byte[] iv, int inBlock, int outBlock, int mode, int padding) {
		super(iv, inBlock, outBlock, mode, padding);
		buffer = workBuffer;
	}

	@Override
	protected void processSingle(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
		buffer = new byte[length];
		System.arraycopy(input, inOffset, buffer, 0, length);
		processBlock();
		System.arraycopy(buffer, 0, output, outOffset, length);
	}
}
