package TelmeTec;

import java.util.ArrayList;

/**
 * Streaming parser of a CMS ContentInfo holding EnvelopedData, in DER or BER (indefinite lengths,
 * constructed encrypted content). parse reads what the buffer holds whole and returns the count
 * of bytes used; the caller hands the rest back with more input. The encrypted content octets go
 * to the sink as they arrive; complete is set after the end of the ContentInfo.
 */
class ContentInfoParser
{
	private static final String ENVELOPED_DATA = "1.2.840.113549.1.7.3";

	ContentInfo contentInfo = new ContentInfo();
	boolean complete;

	private final EncryptionSink sink;
	private EnvelopedData envelopedData;
	/** Ends (stream positions) of the open constructed elements; -1 for an indefinite length. */
	private final ArrayList<Long> ends = new ArrayList<Long>();
	private long consumed;
	private int step;
	private long remaining;
	private int contentDepth;
	// Tag, header size and length (-1 indefinite) of the element at the current position.
	private int tag, headerSize;
	private long length;

	ContentInfoParser(EncryptionSink sink)
	{
		this.sink = sink;
	}

	int parse(byte[] data, int offset)
	{
		int i = offset;
		try
		{
			while (!complete)
			{
				int next = step(data, i, consumed + i - offset);
				if (next < 0)
					break;
				i = next;
			}
		}
		finally
		{
			consumed += i - offset;
		}
		return i - offset;
	}

	/** One step of the parse at data[i] (stream position pos); returns the new index or -1 for more input. */
	private int step(byte[] data, int i, long pos)
	{
		switch (step)
		{
			case 0: // ContentInfo, [0] content, EnvelopedData, EncryptedContentInfo headers
			case 2:
			case 3:
			case 6:
				if (!readHeader(data, i))
					return -1;
				expect(step == 2 ? 0xa0 : 0x30);
				ends.add(length < 0 ? -1 : pos + headerSize + length);
				if (step == 3)
				{
					envelopedData = new EnvelopedData();
					contentInfo.content = new ContentValue();
					contentInfo.content.value = envelopedData;
				}
				step++;
				return i + headerSize;
			case 1:
				if (!readWhole(data, i))
					return -1;
				i = contentInfo.contentType.decodeElement(data, i);
				if (!contentInfo.contentType.value.equals(ENVELOPED_DATA))
					throw new CertException(193, "Data is not encrypted data!");
				step = 2;
				return i;
			case 4:
				if (!readWhole(data, i))
					return -1;
				step = 5;
				return envelopedData.version.decodeElement(data, i);
			case 5: // optional originatorInfo, then the RecipientInfo set
				if (!readWhole(data, i))
					return -1;
				if (tag == 0xa0)
					return new AsnValue().decodeElement(data, i);
				expect(0x31);
				int end = i + headerSize + (int) length;
				for (int p = i + headerSize; p < end; )
				{
					RecipientInfo info = new RecipientInfo();
					p = info.decodeElement(data, p);
					envelopedData.recipientInfos.add(info);
				}
				step = 6;
				return end;
			case 7:
				if (!readWhole(data, i))
					return -1;
				step = 8;
				return envelopedData.encryptedContentInfo.contentType.decodeElement(data, i);
			case 8:
				if (!readWhole(data, i))
					return -1;
				step = 9;
				return envelopedData.encryptedContentInfo.contentEncryptionAlgorithm.decodeElement(data, i);
			case 9: // the [0] encrypted content: primitive, or constructed of OCTET STRING chunks
			{
				int closed = close(data, i, pos);
				if (closed < 0)
					return -1;
				if (closed > i || atEnd(pos))
				{
					step = 11;
					return closed;
				}
				if (!readHeader(data, i))
					return -1;
				if (tag == 0x80)
				{
					remaining = length;
					step = 10;
				}
				else
				{
					expect(0xa0);
					ends.add(length < 0 ? -1 : pos + headerSize + length);
					contentDepth = ends.size();
					step = 12;
				}
				return i + headerSize;
			}
			case 10: // content octets
			{
				int n = (int) Math.min(remaining, data.length - i);
				if (n <= 0 && remaining > 0)
					return -1;
				if (n > 0)
					sink.write(data, i, n);
				remaining -= n;
				if (remaining == 0)
					step = ends.size() >= contentDepth && contentDepth > 0 ? 12 : 11;
				return i + n;
			}
			case 12: // next chunk of constructed content, or its end
			{
				int closed = close(data, i, pos);
				if (closed < 0)
					return -1;
				if (closed > i || atEnd(pos))
				{
					if (ends.size() < contentDepth)
						step = 11;
					return closed;
				}
				if (!readHeader(data, i))
					return -1;
				if ((tag & 0x20) != 0)
					ends.add(length < 0 ? -1 : pos + headerSize + length);
				else
				{
					remaining = length;
					step = 10;
				}
				return i + headerSize;
			}
			default: // 11: the ends of the open elements, skipping any element left (unprotectedAttrs)
			{
				if (ends.isEmpty())
				{
					complete = true;
					return i;
				}
				int closed = close(data, i, pos);
				if (closed < 0)
					return -1;
				if (closed > i || atEnd(pos))
					return closed;
				if (!readWhole(data, i))
					return -1;
				return i + headerSize + (int) length;
			}
		}
	}

	/** True when the innermost element has a definite end at pos, which is then popped. */
	private boolean atEnd(long pos)
	{
		long e = ends.get(ends.size() - 1);
		if (e >= 0 && pos >= e)
		{
			ends.remove(ends.size() - 1);
			return true;
		}
		return false;
	}

	/** Pops an indefinite element ended by end-of-contents at i: the new index, i when none, -1 for more input. */
	private int close(byte[] data, int i, long pos)
	{
		if (ends.get(ends.size() - 1) >= 0)
			return i;
		if (data.length - i < 2)
			return -1;
		if (data[i] != 0 || data[i + 1] != 0)
			return i;
		ends.remove(ends.size() - 1);
		return i + 2;
	}

	private void expect(int expected)
	{
		if (tag != expected)
			throw new CertException(192, "Unexpected tag 0x" + Integer.toHexString(tag) + " in the enveloped data.");
	}

	/** Reads the tag and length at data[i]; false when they are not all in the buffer. */
	private boolean readHeader(byte[] data, int i)
	{
		if (data.length - i < 2)
			return false;
		tag = data[i] & 0xff;
		int n = data[i + 1] & 0xff;
		headerSize = 2;
		if (n < 0x80)
			length = n;
		else if (n == 0x80)
			length = -1;
		else
		{
			int count = n & 0x7f;
			if (count > 4 || data.length - i < 2 + count)
			{
				if (count > 4)
					throw new CertException(192, "Unsupported length in the enveloped data.");
				return false;
			}
			length = 0;
			for (int k = 0; k < count; k++)
				length = (length << 8) | (data[i + 2 + k] & 0xff);
			headerSize += count;
		}
		return true;
	}

	/** Reads the header at data[i] and tells whether the whole (definite) element is in the buffer. */
	private boolean readWhole(byte[] data, int i)
	{
		if (!readHeader(data, i))
			return false;
		if (length < 0)
			throw new CertException(192, "Indefinite length where a definite one is needed in the enveloped data.");
		return data.length - i >= headerSize + length;
	}
}
