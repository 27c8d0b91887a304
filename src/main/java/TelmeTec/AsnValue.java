package TelmeTec;

/** A DER element of any tag kept as read; data is its content. */
class AsnValue extends EncodableBase
{
	byte[] data = new byte[0];

	@Override
	protected int decodeContent(byte[] bytes, int offset)
	{
		offset = super.decodeContent(bytes, offset);
		data = content;
		return offset;
	}

	@Override
	public void encode(ByteSink out) throws CertException
	{
		if (!isPresent())
			return;
		content = data;
		out.write(OutputBuffer.header(tag, data.length));
		out.write(data);
	}

	@Override
	public void encode(OutputBuffer out)
	{
		ByteSink b = new ByteSink();
		encode(b);
		out.write(b.toByteArray());
	}
}
