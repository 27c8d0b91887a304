package TelmeTec;

/**
 * Block engine whose subclasses transform the array block in place, through processBlock or
 * transform. block is always the engine's work buffer.
 */
abstract class BlockCipherBase extends BlockMode {
	protected byte[] block;
	protected boolean keyReady, ivReady, initialized, keyLoaded, keyInitialized, ivInitialized;

	protected BlockCipherBase(byte[] iv, int inBlock, int outBlock, int mode, int padding) {
		super(iv, inBlock, outBlock, mode, padding);
		block = workBuffer;
	}

	@Override
	protected void processSingle(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
		if (workBuffer.length != length) {
			workBuffer = new byte[length];
		}
		block = workBuffer;
		super.processSingle(input, inOffset, length, output, outOffset);
	}

	@Override
	protected void processBlock() throws Exception {
		transform();
	}

	protected void transform() throws Exception {
	}
}
