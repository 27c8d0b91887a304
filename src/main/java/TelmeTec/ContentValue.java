package TelmeTec;

/** The [0] EXPLICIT content of a ContentInfo; value is the inner element. */
class ContentValue extends Asn1Element
{
	Object value;

	ContentValue()
	{
		tag = 0xa0;
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		Asn1Element inner = (Asn1Element) value;
		offset = inner.decodeElement(data, offset);
		return inner.complete ? finishDecode(data, offset) : offset;
	}

	@Override
	public void encode(OutputBuffer out)
	{
		if (value == null)
			content = nullable ? new byte[] { 5, 0 } : null;
		else if (value instanceof Asn1Structure)
		{
			DerOutput b = new DerOutput();
			((Asn1Structure) value).encode(b);
			content = b.toByteArray();
		}
		else
			content = ((Asn1Element) value).toDer();
		if (content != null)
			super.encode(out);
	}
}
