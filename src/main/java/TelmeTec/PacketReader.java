package TelmeTec;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads the little-endian integers and strings of MySQL packets from a byte array.
 */
public class PacketReader {
	protected byte[] data;
	protected int position;

	public PacketReader(byte[] data) {
		this.data = data;
		this.position = 0;
	}

	private void need(int n) throws IOException {
		if (n < 0 || position + n > data.length) {
			throw new EOFException(Messages.format(Messages.READ_BYTES_ERROR));
		}
	}

	/** The next byte as an unsigned value. */
	public int readByte() throws IOException {
		need(1);
		return data[position++] & 255;
	}

	public int readInt16() throws IOException {
		need(2);
		int v = (data[position] & 255) | (data[position + 1] & 255) << 8;
		position += 2;
		return v;
	}

	public int readInt24() throws IOException {
		need(3);
		int v = (data[position] & 255) | (data[position + 1] & 255) << 8 | (data[position + 2] & 255) << 16;
		position += 3;
		return v;
	}

	public int readInt32() throws IOException {
		need(4);
		int v = (data[position] & 255) | (data[position + 1] & 255) << 8 | (data[position + 2] & 255) << 16 | (data[position + 3] & 255) << 24;
		position += 4;
		return v;
	}

	public long readInt64() throws IOException {
		need(8);
		long v = getInt64(data, position);
		position += 8;
		return v;
	}

	public byte[] readBytes(int n) throws IOException {
		need(n);
		byte[] b = new byte[n];
		System.arraycopy(data, position, b, 0, n);
		position += n;
		return b;
	}

	public String readString(int n, Charset charset) throws IOException {
		need(n);
		String s = decodeString(data, position, n, charset);
		position += n;
		return s;
	}

	/** The number of bytes left, which is the length of a string that ends the packet. */
	public int readLength() {
		return data.length - position;
	}

	public void skip(int n) throws IOException {
		need(n);
		position += n;
	}

	public boolean hasRemaining() {
		return position < data.length;
	}

	public static long getInt64(byte[] b, int offset) {
		long v = 0;

		for (int i = 7; i >= 0; i--) {
			v = (v << 8) | (b[offset + i] & 255);
		}

		return v;
	}

	public static String decodeString(byte[] b, int offset, int length, Charset charset) {
		return new String(b, offset, length, charset);
	}
}
