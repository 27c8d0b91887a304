package TelmeTec;

/** An AttributeTypeAndValue of a distinguished name: the type OID and the value as read. */
class AttributeValue extends CmsElement
{
	ObjectIdentifier type = new ObjectIdentifier();
	AsnValue value = new AsnValue();

	AttributeValue()
	{
		tag = 0x30;
	}

	@Override
	protected void encodeContent(ByteSink out)
	{
		type.encode(out);
		value.encode(out);
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = type.decodeElement(data, offset);
		offset = value.decodeElement(data, offset);
		return endDecode(data, offset);
	}
}
