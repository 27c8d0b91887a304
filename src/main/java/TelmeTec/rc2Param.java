package TelmeTec;

/** RC2-CBC parameters (RFC 2268): SEQUENCE of the parameter version for the effective key bits and the IV. */
class rc2Param extends CmsElement
{
	AsnInteger version = new AsnInteger();
	OctetString iv = new OctetString();

	rc2Param()
	{
		tag = 0x30;
	}

	/** Effective key bits 40, 64 and 128 have the table versions 160, 120 and 58; 256 and more stand as they are. */
	public void setKeyBits(int bits)
	{
		version.value = bits == 40 ? 160 : bits == 64 ? 120 : bits == 128 ? 58 : bits;
	}

	public void decode(byte[] data)
	{
		decodeElement(data, 0);
	}

	public void clear()
	{
		version = new AsnInteger();
		iv = new OctetString();
	}

	@Override
	protected void encodeContent(ByteSink out)
	{
		version.encode(out);
		iv.encode(out);
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		if (data[offset] == 2)
			offset = version.decodeElement(data, offset);
		offset = iv.decodeElement(data, offset);
		return endDecode(data, offset);
	}
}
