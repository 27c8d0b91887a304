package TelmeTec;

abstract class CipherEngineBase extends BlockCipherBase {
	protected boolean keySet, ready;

	protected CipherEngineBase(byte[] iv, int inBlock, int outBlock, int mode, int padding) {
		super(iv, inBlock, outBlock, mode, padding);
	}
}
