package TelmeTec;

class StringBytes {
	/**
	 * True when both are null or both hold the same characters.
	 */
	static boolean areEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	static byte[] toBytes(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	static String toText(byte[] b) {
		return new String(b, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** The unsigned little-endian number in b[offset..offset+length) as decimal text. */
	static String toText(byte[] b, int offset, int length) {
		long v = 0;
		for (int i = length - 1; i >= 0; i--)
			v = (v << 8) | (b[offset + i] & 0xff);
		return Long.toString(v);
	}

	/** Writes value little-endian into b[offset..offset+length). */
	static void writeLong(long value, byte[] b, int offset, int length) {
		for (int i = 0; i < length; i++)
			b[offset + i] = (byte) (value >> (8 * i));
	}

	/** GUID text of 16 bytes: the first three groups little-endian, as a directory stores them. */
	static String formatGuid(byte[] b) {
		StringBuilder s = new StringBuilder();
		int[] order = { 3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15 };
		for (int i : order)
			s.append(i < 0 ? "-" : String.format("%02x", b[i] & 0xff));
		return s.toString();
	}

	static byte[] parseGuid(String text) {
		String hex = text.replace("-", "").replace("{", "").replace("}", "");
		int[] order = { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
		byte[] b = new byte[16];
		for (int i = 0; i < 16; i++)
			b[order[i]] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Splits text at each separator, trimming the parts and dropping empty ones when asked. */
	static String[] split(String text, String separator, boolean trim, boolean skipEmpty) {
		java.util.List<String> parts = new java.util.ArrayList<>();
		for (String part : Hash.split(text, separator, trim))
			if (!skipEmpty || part.length() > 0)
				parts.add(part);
		return parts.toArray(new String[0]);
	}
}
