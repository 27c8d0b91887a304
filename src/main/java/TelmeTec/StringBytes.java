package TelmeTec;

class StringBytes {
	/**
	 * True when both are null or both hold the same characters.
	 */
	static boolean areEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
