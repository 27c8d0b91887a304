package TelmeTec;

import java.util.Arrays;
import java.util.Vector;

/**
 * One DER element (tag, definite length, content), the core of the DER structures. decode reads
 * it in steps: it returns the offset reached, and complete stays false while the input holds only
 * part of it, so a later call with more input resumes at that offset. Without a content hook the
 * content is kept as read and encoded back unchanged. The bases of the structures give the hooks
 * the names their files use (Asn1Structure, Asn1SequenceOf, EncodableBase, BaseCodec, ...).
 */
abstract class Asn1Element
{
	/** The tag expected and written; -1 takes any tag and keeps the one read. */
	int tag = -1;
	/** Content length of the element read. */
	int length;
	/** Set together when the element has been read whole; the names are those of the bases. */
	boolean complete, valid, decoded, chained;
	protected byte[] content = new byte[0];
	/** Offset just past the element being read. */
	protected int end;
	private boolean started;
	private boolean present = true;
	/** An element with no value is written as NULL when nullable, else left out. */
	protected boolean nullable = true;
	private Asn1Element pending;

	public int getTag() { return tag; }
	public void setTag(int tag) { this.tag = tag; }
	public boolean isPresent() { return present; }
	public void setPresent(boolean present) { this.present = present; }
	public void setNullable(boolean nullable) { this.nullable = nullable; }

	protected int decode(byte[] data, int offset)
	{
		return decodeElement(data, offset);
	}

	/** Reads the tag and length once, then the content through decodeContent. */
	protected int decodeElement(byte[] data, int offset)
	{
		if (complete)
			return offset;
		if (!started)
		{
			if (offset + 2 > data.length)
				return offset;
			int t = data[offset] & 0xff, p = offset + 1, n = data[p++] & 0xff;
			if (n == 0x80 || n > 0x84)
				throw new CertException(221, "Unsupported DER length byte 0x" + Integer.toHexString(n) + ".");
			if (n > 0x80)
			{
				int count = n & 0x7f;
				if (p + count > data.length)
					return offset;
				for (n = 0; count > 0; count--)
					n = (n << 8) | (data[p++] & 0xff);
				if (n < 0)
					throw new CertException(221, "DER length out of range.");
			}
			if (getTag() >= 0 && t != getTag())
				throw new CertException(223, "Unexpected DER tag 0x" + Integer.toHexString(t) + " (0x" + Integer.toHexString(getTag()) + " expected).");
			setTag(t);
			length = n;
			end = p + n;
			started = true;
			offset = p;
		}
		return decodeContent(data, offset);
	}

	/** Keeps the content as read, once the input holds all of it. */
	protected int decodeContent(byte[] data, int offset)
	{
		if (end > data.length)
			return offset;
		content = Arrays.copyOfRange(data, offset, end);
		return finishDecode(data, end);
	}

	/** Ends the element: the content read must fill its length exactly. */
	protected int finishDecode(byte[] data, int offset)
	{
		if (offset != end)
			throw new CertException(222, "DER content of tag 0x" + Integer.toHexString(getTag()) + " does not match its length.");
		complete = valid = decoded = chained = true;
		return offset;
	}

	protected int readTag(byte[] data, int offset)
	{
		return data[offset] & 0xff;
	}

	/** Reads items made by newItem up to the end of the content; an item read in part is resumed. */
	protected int decodeItems(byte[] data, int offset, Vector items)
	{
		while (offset < end)
		{
			if (pending == null)
				pending = newItem();
			offset = pending.decodeElement(data, offset);
			if (!pending.complete)
				return offset;
			items.add(pending);
			pending = null;
		}
		return finishDecode(data, offset);
	}

	protected Asn1Element newItem()
	{
		throw new CertException(222, "No item type for tag 0x" + Integer.toHexString(getTag()) + ".");
	}

	/** Writes the tag, the length and the content kept. */
	public void encode(OutputBuffer out)
	{
		OutputBuffer b = new OutputBuffer();
		b.write(content);
		b.wrap(getTag());
		out.write(b.toByteArray());
	}

	byte[] toDer()
	{
		OutputBuffer b = new OutputBuffer();
		encode(b);
		return b.toByteArray();
	}
}
