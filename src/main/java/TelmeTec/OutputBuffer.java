package TelmeTec;

import java.io.ByteArrayOutputStream;

/**
 * Growable output of the DER encoders. wrap (writeTag) turns all that was written into the content
 * of one element: tag, DER length, content.
 */
public class OutputBuffer
{
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int length)
	{
		bytes.write(data, offset, length);
	}

	public int size()
	{
		return bytes.size();
	}

	public byte[] toByteArray()
	{
		return bytes.toByteArray();
	}

	public void reset()
	{
		bytes.reset();
	}

	protected void handleException(Exception e)
	{
		throw new CertException(e);
	}

	public void wrap(int tag)
	{
		byte[] c = toByteArray();
		reset();
		write(header(tag, c.length));
		write(c);
	}

	public void writeTag(int tag)
	{
		wrap(tag);
	}

	/** The tag byte and the DER length: short form below 128, else 0x80 | count and the bytes. */
	static byte[] header(int tag, int length)
	{
		int size = 0;
		for (int v = length; length >= 0x80 && v > 0; v >>= 8)
			size++;
		byte[] h = new byte[2 + size];
		h[0] = (byte) tag;
		h[1] = (byte) (size == 0 ? length : 0x80 | size);
		for (int i = 0; i < size; i++)
			h[2 + i] = (byte) (length >> (8 * (size - 1 - i)));
		return h;
	}

	/** Writes value as width big-endian bytes; a value that does not fit is an error. */
	public void writeFixed(long value, int width)
	{
		if (width < 8 && (value < 0 || value >> (8 * width) != 0))
			throw new RandomException(224, "The value " + value + " does not fit in " + width + " bytes.");
		for (int i = width - 1; i >= 0; i--)
			bytes.write((int) (value >> (8 * i)));
	}
}
