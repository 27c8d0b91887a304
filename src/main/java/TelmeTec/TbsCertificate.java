package TelmeTec;

/** The to-be-signed part of an X.509 certificate, read for the fields the CMS recipient needs. */
class TbsCertificate extends EncodableBase
{
	AsnInteger serialNumber = new AsnInteger();
	DistinguishedName issuer = new DistinguishedName();
	SubjectPublicKeyInfo subjectPublicKeyInfo = new SubjectPublicKeyInfo();

	TbsCertificate()
	{
		tag = 0x30;
	}

	/** Reads the tbsCertificate, the first element inside the DER Certificate SEQUENCE. */
	void decodeCertificate(byte[] der)
	{
		int n = der.length > 1 ? der[1] & 0xff : 0;
		decodeElement(der, 2 + (n > 0x80 ? n & 0x7f : 0));
		if (!complete)
			throw new CertException(222, "The certificate is truncated.");
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		if ((data[offset] & 0xff) == 0xa0)
			offset = new AsnValue().decodeElement(data, offset);
		offset = serialNumber.decodeElement(data, offset);
		offset = new AsnValue().decodeElement(data, offset);
		offset = issuer.decodeElement(data, offset);
		offset = new AsnValue().decodeElement(data, offset);
		offset = new AsnValue().decodeElement(data, offset);
		offset = subjectPublicKeyInfo.decodeElement(data, offset);
		while (offset < end)
			offset = new AsnValue().decodeElement(data, offset);
		return endDecode(data, offset);
	}
}
