/*
 * Passes the base's data buffer to a cipher state that is keyed once, in the constructor, each
 * time the base calls process.
 */
package TelmeTec;

class KeyedStream extends BlockProcessor {
	private Rc4Cipher keyState = new Rc4Cipher();

	KeyedStream(byte[] keyBytes, byte[] inputBuffer, int length,
			int finalPadOffset) {
		super(inputBuffer, 8, 8, length, finalPadOffset);
		keyState.setKey(keyBytes);
		this.enabled = true;
		hasInput = true;
		hasOutput = true;
	}

	@Override
	protected void process() throws Exception {
		keyState.process(data);
	}
}
