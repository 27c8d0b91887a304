package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Writes the little-endian integers and strings of MySQL packets.
 */
public class PacketWriter {
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void writeByte(int value) throws IOException {
		out.write(value & 255);
	}

	public void writeInt16(int value) throws IOException {
		writeByte(value);
		writeByte(value >>> 8);
	}

	public void writeInt24(int value) throws IOException {
		writeInt16(value);
		writeByte(value >>> 16);
	}

	public void writeInt32(int value) throws IOException {
		writeInt16(value);
		writeInt16(value >>> 16);
	}

	public void writeInt64(long value) throws IOException {
		writeInt32((int)value);
		writeInt32((int)(value >>> 32));
	}

	public void writeFloat(float value) throws IOException {
		writeInt32(Float.floatToIntBits(value));
	}

	public void writeDouble(double value) throws IOException {
		writeInt64(Double.doubleToLongBits(value));
	}

	public void writeString(String value, Charset charset) throws IOException {
		writeBytes(toBytes(value, charset));
	}

	public void writeBytes(byte[] bytes) throws IOException {
		out.write(bytes);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}

	public static byte[] toBytes(String value, Charset charset) throws IOException {
		return value.getBytes(charset);
	}
}
