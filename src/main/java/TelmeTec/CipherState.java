package TelmeTec;

import java.io.ByteArrayOutputStream;

/**
 * Working state of one GCM operation. phase: 0 new, 1 keyed, 2 taking data.
 */
class CipherState {
	int phase = 0;
	int[] workKey;
	AesEngineBase roundKeys;
	byte[] tag;

	byte[] hashKey;
	byte[] firstCounter;
	byte[] counter;
	byte[] keystream = new byte[16];
	int keystreamUsed = 16;
	byte[] associatedData = new byte[0];
	ByteArrayOutputStream cipherText = new ByteArrayOutputStream();

	/**
	 * A new, unused state.
	 */
	static CipherState create() {
		return new CipherState();
	}
}
