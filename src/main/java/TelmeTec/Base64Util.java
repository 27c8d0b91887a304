package TelmeTec;

/**
 * Base64 for ZipEntryInfo's encoded password, and the UTF-8 text of ProfileStore's file. The keyed
 * form (a password encoded with the plain password as key) is the product's own scheme, which this
 * program does not hold.
 */
class Base64Util {

	static byte[] decode(String text) {
		return ByteDecoder.convert(8, text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
	}

	static byte[] decodeWithKey(String text, String key) throws CodecException {
		throw new CodecException("Passwords encoded with a key are not supported.");
	}

	static String bytesToString(byte[] data) {
		return new String(data, java.nio.charset.StandardCharsets.UTF_8);
	}

	static byte[] stringToBytes(String text) {
		return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}
}
