package TelmeTec;

/** IssuerAndSerialNumber: the issuer's name and the certificate's serial number. */
class IssuerAndSerial extends CmsElement
{
	DistinguishedName issuer = new DistinguishedName();
	AsnInteger serialNumber = new AsnInteger();

	IssuerAndSerial()
	{
		tag = 0x30;
	}

	@Override
	protected void encodeContent(ByteSink out)
	{
		issuer.encode(out);
		serialNumber.encode(out);
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = issuer.decodeElement(data, offset);
		offset = serialNumber.decodeElement(data, offset);
		return endDecode(data, offset);
	}
}
