package TelmeTec;

import java.io.ByteArrayOutputStream;

/**
 * Tagged fields as varints (7 bits a byte, low bits first, the high bit set on all but the last
 * byte): a tag, then its value. Made empty it is written; made over bytes it is read.
 */
class TaggedStream {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final byte[] in;
	private int pos = 0;

	TaggedStream() {
		in = new byte[0];
	}

	TaggedStream(byte[] data) {
		in = data == null ? new byte[0] : data;
	}

	void writeTag(int tag) {
		writeVarint(tag);
	}

	void writeVarint(int value) {
		while ((value & ~0x7F) != 0) {
			out.write(value & 0x7F | 0x80);
			value >>>= 7;
		}
		out.write(value);
	}

	void writeBytes(byte[] b) {
		out.write(b, 0, b.length);
	}

	byte[] toByteArray() {
		return out.toByteArray();
	}

	int remaining() {
		return in.length - pos;
	}

	int readTag() {
		return readVarint();
	}

	int readVarint() {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			if (pos >= in.length) {
				throw new CodecException("Truncated varint.");
			}
			int b = in[pos++];
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
	}

	byte[] readBytes(int length) {
		if (length < 0 || length > remaining()) {
			throw new CodecException("Truncated record.");
		}
		pos += length;
		return java.util.Arrays.copyOfRange(in, pos - length, pos);
	}
}
