package TelmeTec;

/**
 * An explicitly tagged DER element ([0] EXPLICIT and the like): the content is one inner element,
 * decoded by the EncodableBase given to decode. Without one the content is kept as read.
 */
class HeaderCodec extends EncodableBase
{
	private EncodableBase inner;

	HeaderCodec()
	{
	}

	HeaderCodec(int tag)
	{
		this.tag = tag;
	}

	public int decode(byte[] data, int offset, EncodableBase inner)
	{
		this.inner = inner;
		return decodeElement(data, offset);
	}

	public int read(byte[] data, int offset)
	{
		return decodeElement(data, offset);
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		if (inner == null)
			return super.decodeContent(data, offset);
		offset = inner.decodeElement(data, offset);
		return inner.complete ? endDecode(data, offset) : offset;
	}

	@Override
	public void encode(ByteSink out) throws CertException
	{
		if (inner != null)
		{
			ByteSink b = new ByteSink();
			inner.encode(b);
			content = b.toByteArray();
		}
		super.encode(out);
	}

	public void encode(ByteBuffer2 out) throws CryptoException
	{
		ByteSink b = new ByteSink();
		encode(b);
		out.write(b.toByteArray());
	}

	/** Set when the header was read; it is written only when set. Its written content is buffer's. */
	boolean enabled;
	OutputBuffer buffer = new OutputBuffer();

	public int parse(byte[] data, int offset)
	{
		enabled = true;
		return decodeElement(data, offset);
	}

	public void serialize(OutputBuffer out)
	{
		content = buffer.toByteArray();
		encode(out);
	}
}
