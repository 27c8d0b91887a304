package TelmeTec;

/**
 * A DER element kept as its raw encoding: read takes one tag-length-value from the input and
 * encode writes it back unchanged.
 */
class HashEngine {
	public boolean complete = false;
	protected byte[] encoded = new byte[0];

	public void encode(ByteBuffer2 output) throws CryptoException {
		output.writeBytes(encoded);
	}

	/**
	 * Returns the index after the element, or the start index (complete stays false) while the
	 * input holds only part of it.
	 */
	public int read(byte[] data, int index) {
		complete = false;
		if (index + 2 > data.length) {
			return index;
		}
		int pos = index + 1;
		int length = data[pos++] & 0xff;
		if (length > 0x80) {
			int count = length & 0x7f;
			if (pos + count > data.length) {
				return index;
			}
			for (length = 0; count > 0; count--) {
				length = (length << 8) | (data[pos++] & 0xff);
			}
		}
		if (pos + length > data.length) {
			return index;
		}
		encoded = java.util.Arrays.copyOfRange(data, index, pos + length);
		complete = true;
		return pos + length;
	}
}
