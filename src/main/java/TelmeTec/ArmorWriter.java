package TelmeTec;

/**
 * OpenPGP ASCII armor (RFC 4880 6.2): header line, Version header, radix-64 lines of 64 chars,
 * the CRC-24 checksum line and the tail line.
 */
class ArmorWriter {
	/** Type 1 is a public key block, 2 a private key block. */
	public static void encode(TextBuffer2 output, byte[] data, int length, int type) {
		String block = type == 2 ? "PGP PRIVATE KEY BLOCK" : "PGP PUBLIC KEY BLOCK";
		byte[] body = ByteConverter.subArray(data, 0, length);
		TextBuffer2 radix = new TextBuffer2();
		GpgUtil.appendRadix64(body, length, radix);
		String text = radix.getText();

		output.clear();
		output.append("-----BEGIN " + block + "-----\r\n");
		output.append("Version: " + GpgUtil.getVersionString() + "\r\n\r\n");
		for (int i = 0; i < text.length(); i += 64) {
			output.append(text.substring(i, Math.min(text.length(), i + 64)));
			output.append("\r\n");
		}
		int crc = crc24(body);
		radix.clear();
		GpgUtil.appendRadix64(new byte[] { (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc }, 3, radix);
		output.append("=" + radix.getText() + "\r\n");
		output.append("-----END " + block + "-----\r\n");
	}

	static int crc24(byte[] data) {
		int crc = 0xB704CE;
		for (byte b : data) {
			crc = ((crc << 8) ^ GpgUtil.crc24Table[((crc >> 16) ^ b) & 0xff]) & 0xFFFFFF;
		}
		return crc;
	}
}
