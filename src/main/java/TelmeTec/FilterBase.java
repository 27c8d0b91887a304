package TelmeTec;

/**
 * Asn1Element under the names of the record filters and their codecs: headerTag is the tag,
 * serialize writes the element, parse reads it (matched once it is read whole), parseContent and
 * parseTail are the content hooks, peekByte looks at the next tag. A fixed-width writer keeps its
 * number in value and width.
 */
abstract class FilterBase extends Asn1Element
{
	protected int headerTag = -1;
	/** True once parse has read the whole element. */
	boolean matched;
	long value;
	int width;

	@Override
	public int getTag()
	{
		return headerTag;
	}

	@Override
	public void setTag(int tag)
	{
		headerTag = tag;
	}

	public int parse(byte[] data, int offset)
	{
		offset = decodeElement(data, offset);
		matched = complete;
		return offset;
	}

	public void serialize(OutputBuffer out) throws RandomException
	{
		OutputBuffer b = new OutputBuffer();
		write(b);
		b.wrap(headerTag);
		out.write(b.toByteArray());
	}

	/** Writes the content alone, without tag and length. */
	public void write(OutputBuffer out) throws RandomException
	{
		out.write(content);
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		return parseContent(data, offset);
	}

	protected int parseContent(byte[] data, int offset)
	{
		return super.decodeContent(data, offset);
	}

	protected int parseTail(byte[] data, int offset)
	{
		return finishDecode(data, offset);
	}

	protected int peekByte(byte[] data, int offset)
	{
		return readTag(data, offset);
	}
}
