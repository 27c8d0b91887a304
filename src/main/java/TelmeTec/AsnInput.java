package TelmeTec;

import java.util.Arrays;

/**
 * Buffer of the DER fields: built empty it collects encoded elements (writeBytes, writeElement,
 * write) and wrap turns them into the content of one element; built over bytes it reads elements
 * in order (readBytes, readSequence). tag is the tag of the element last opened or read, or the one
 * given to setTag.
 */
class AsnInput
{
	private byte[] buffer;
	private int offset;
	private int position;
	private int limit;
	private int tag = -1;

	AsnInput()
	{
		buffer = new byte[64];
	}

	AsnInput(byte[] data)
	{
		this(data, 0, data.length);
	}

	private AsnInput(byte[] data, int from, int to)
	{
		buffer = data;
		offset = position = from;
		limit = to;
	}

	protected AsnInput newChild()
	{
		return new AsnInput();
	}

	public int getTag() { return tag; }
	public void setTag(int tag) { this.tag = tag; }
	public byte[] getBuffer() { return buffer; }
	public byte[] getBytes() { return buffer; }
	public int getOffset() { return offset; }
	public int getPosition() { return position; }
	public int getLength() { return position - offset; }
	public int getCount() { return position - offset; }
	public int getCapacity() { return buffer.length; }

	/** Appends len bytes of data from off, taking none at or past index end. */
	public void write(byte[] data, int off, int len, int end)
	{
		len = Math.min(len, end - off);
		if (position + len > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + len));
		System.arraycopy(data, off, buffer, position, len);
		position += len;
	}

	public void writeElement(int tag, byte[] data, int off, int len)
	{
		byte[] h = OutputBuffer.header(tag, len);
		write(h, 0, h.length, h.length);
		write(data, off, len, off + len);
	}

	public void writeBytes(byte[] data, int tag)
	{
		writeElement(tag, data, 0, data.length);
	}

	/** Makes what was written the content of one element with the given tag. */
	public void wrap(int tag)
	{
		byte[] c = Arrays.copyOfRange(buffer, offset, position);
		position = offset;
		writeElement(tag, c, 0, c.length);
		this.tag = tag;
	}

	public boolean atEnd()
	{
		return position >= limit;
	}

	public int peekTag() throws CodecException
	{
		if (atEnd())
			throw new CodecException(221, "No DER element left to read.");
		return buffer[position] & 0xff;
	}

	/** Reads the header of the next element; returns the content offset, the length goes to len[0]. */
	private int readHeader(int[] len) throws CodecException
	{
		tag = peekTag();
		int p = position + 1;
		int n = p < limit ? buffer[p++] & 0xff : -1;
		if (n == 0x80 || n > 0x84)
			throw new CodecException(221, "Unsupported DER length byte 0x" + Integer.toHexString(n) + ".");
		if (n > 0x80)
		{
			int count = n & 0x7f;
			for (n = 0; count > 0 && p < limit; count--)
				n = (n << 8) | (buffer[p++] & 0xff);
			if (count > 0)
				n = -1;
		}
		if (n < 0 || p + n > limit)
			throw new CodecException(222, "DER element of tag 0x" + Integer.toHexString(tag) + " runs past the end of its data.");
		len[0] = n;
		return p;
	}

	/** The content of the next element. */
	public byte[] readBytes() throws CodecException
	{
		int[] len = new int[1];
		int p = readHeader(len);
		position = p + len[0];
		return Arrays.copyOfRange(buffer, p, position);
	}

	/** The next element whole, tag and length included. */
	public byte[] readElement() throws CodecException
	{
		int start = position;
		readBytes();
		return Arrays.copyOfRange(buffer, start, position);
	}

	/** A reader over the content of the next element; its tag is the element's. */
	public AsnInput readSequence() throws CodecException
	{
		int[] len = new int[1];
		int p = readHeader(len);
		AsnInput child = newChild();
		child.buffer = buffer;
		child.offset = child.position = p;
		child.limit = p + len[0];
		child.tag = tag;
		position = p + len[0];
		return child;
	}

	public AsnInput openChild() throws CodecException
	{
		return readSequence();
	}

	/** Ends the reading of a child: its content must be read whole. */
	public void endSequence() throws CodecException
	{
		if (!atEnd())
			throw new CodecException(222, "DER element of tag 0x" + Integer.toHexString(tag) + " holds more than its fields.");
	}

	public void finish() throws CodecException
	{
		endSequence();
	}
}
