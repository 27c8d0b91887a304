package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Growable byte buffer. It holds data and file names (text as UTF-8) for the RSA processor, and
 * is the output buffer of the DER codecs: after the parts of an element are written, the tag
 * call (setId, writeTag, writeByte) wraps the whole content as tag, DER length, content.
 */
public class ByteBuffer2
{
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public int length() { return data.size(); }
	public void clear() { data.reset(); }

	public byte[] getBytes() { return data.toByteArray(); }
	public byte[] toBytes() { return getBytes(); }
	public byte[] toByteArray() { return getBytes(); }
	public void setBytes(byte[] b) { assign(b, b.length); }
	/** The bytes from index from up to (not including) to. */
	public byte[] copyRange(int from, int to) { return java.util.Arrays.copyOfRange(getBytes(), from, to); }
	public void assign(byte[] b, int n) { clear(); write(b, n); }

	public String getString() { return new String(getBytes(), StandardCharsets.UTF_8); }
	public void setString(String s) { setBytes(s.getBytes(StandardCharsets.UTF_8)); }

	public void write(byte[] b, int n) { data.write(b, 0, n); }
	public void write(byte[] b) { write(b, b.length); }
	public void writeBytes(byte[] b) { write(b); }
	public void append(byte[] b) { write(b); }

	/** Wraps the content written so far in a DER element with the given tag. */
	public void writeTag(int tag)
	{
		byte[] content = getBytes();
		clear();
		data.write(tag);
		int n = content.length, size = 0;
		if (n < 0x80)
			data.write(n);
		else
		{
			for (int v = n; v > 0; v >>= 8)
				size++;
			data.write(0x80 | size);
			for (int i = size - 1; i >= 0; i--)
				data.write(n >> (8 * i));
		}
		write(content);
	}
	public void setId(int tag) { writeTag(tag); }
	public void writeByte(int tag) { writeTag(tag); }

	/** Appends a DER element with the given tag whose content is value as a big-endian integer. */
	public void writeHeader(int tag, int value)
	{
		ByteBuffer2 element = new ByteBuffer2();
		byte[] b = BigInteger.valueOf(value).toByteArray();
		element.write(b);
		element.writeTag(tag);
		write(element.getBytes());
	}
}
