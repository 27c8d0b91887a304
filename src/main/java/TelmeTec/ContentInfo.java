package TelmeTec;

/**
 * A PKCS#7 ContentInfo: SEQUENCE of the content type and an optional [0] EXPLICIT content. The
 * content of a signedData type is read as a SignedData, any other is kept as read.
 */
class ContentInfo extends EncodableBase
{
	static final String SIGNED_DATA = "1.2.840.113549.1.7.2";

	ObjectIdentifier contentType = new ObjectIdentifier();
	ContentValue content;

	ContentInfo()
	{
		tag = 0x30;
	}

	public void decode(byte[] data)
	{
		decodeElement(data, 0);
		if (!complete)
			throw new CertException(222, "The PKCS7 data is truncated.");
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = contentType.decodeElement(data, offset);
		if (!contentType.complete)
			return offset;
		if (offset < end)
		{
			if (content == null)
			{
				content = new ContentValue();
				content.value = contentType.value.equals(SIGNED_DATA) ? new SignedData() : new NameElement();
			}
			offset = content.decodeElement(data, offset);
			if (!content.complete)
				return offset;
		}
		return endDecode(data, offset);
	}

	@Override
	public void encode(ByteSink out) throws CertException
	{
		ByteSink b = new ByteSink();
		contentType.encode(b);
		if (content != null)
			content.encode(b);
		b.wrap(tag);
		out.write(b.toByteArray());
	}

	public byte[] encode()
	{
		ByteSink b = new ByteSink();
		encode(b);
		return b.toByteArray();
	}
}
