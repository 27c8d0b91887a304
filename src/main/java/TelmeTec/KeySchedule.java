package TelmeTec;

/**
 * AES key setup for GCM: the JDK's AES expands and keeps the round keys, so the work arrays are
 * not filled.
 */
class KeySchedule {
	static AesEngineBase expandKey(byte[] key, int[] workKey, int[] tempKey) throws CipherException {
		AesEngineBase engine = new AesEngineBase();
		try {
			engine.init(key, true);
		} catch (Exception e) {
			throw new CipherException(e.getMessage());
		}
		return engine;
	}
}
