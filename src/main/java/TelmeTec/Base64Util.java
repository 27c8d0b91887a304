package TelmeTec;

/**
 * Base64 for ZipEntryInfo's encoded password. The keyed form (a password encoded with the plain
 * password as key) is the product's own scheme, which this program does not hold.
 */
class Base64Util {

	static byte[] decode(String text) {
		return ByteDecoder.convert(8, text.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
	}

	static byte[] decodeWithKey(String text, String key) throws CodecException {
		throw new CodecException("Passwords encoded with a key are not supported.");
	}
}
