package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A PacketReader over one received packet; made empty, it is the buffer the TDS tokens are
 * written into, little-endian, until they are sent and the buffer is reset.
 */
public class PacketBuffer extends PacketReader {
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	public PacketBuffer(byte[] data) {
		super(data);
	}

	public PacketBuffer() {
		super(new byte[0]);
	}

	public static byte[] encode(String value, Charset charset) throws IOException {
		return PacketWriter.toBytes(value, charset);
	}

	public static String decode(byte[] data, int offset, int length, Charset charset) throws IOException {
		return decodeString(data, offset, length, charset);
	}

	public void writeByte(byte value) {
		out.write(value);
	}

	/** A two-byte count or length. */
	public void writeCount(int value) {
		out.write(value);
		out.write(value >>> 8);
	}

	public void writeInt32(int value) {
		writeCount(value);
		writeCount(value >>> 16);
	}

	public void writeInt64(long value) {
		writeInt32((int)value);
		writeInt32((int)(value >>> 32));
	}

	public void writeBytes(byte[] data) {
		out.write(data, 0, data.length);
	}

	/** UCS-2 text after its length in characters, in one byte or (wide) in two. */
	public void writeText(String value, boolean wide) {
		String text = (value == null) ? "" : value;

		if (wide) {
			writeCount(text.length());
		} else {
			out.write(text.length());
		}

		writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
	}

	public int size() {
		return out.size();
	}

	public byte[] getBytes() {
		return out.toByteArray();
	}

	public void reset() {
		out.reset();
	}
}
