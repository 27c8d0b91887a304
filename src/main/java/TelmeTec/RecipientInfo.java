package TelmeTec;

/** KeyTransRecipientInfo: version, recipient (issuer and serial), key encryption algorithm, encrypted key. */
class RecipientInfo extends CmsElement
{
	AsnInteger version = new AsnInteger();
	IssuerAndSerial issuerAndSerial = new IssuerAndSerial();
	AlgorithmIdentifier keyEncryptionAlgorithm = new AlgorithmIdentifier();
	OctetString encryptedKey = new OctetString();

	RecipientInfo()
	{
		tag = 0x30;
	}

	@Override
	protected void encodeContent(ByteSink out)
	{
		version.encode(out);
		issuerAndSerial.encode(out);
		keyEncryptionAlgorithm.encode(out);
		encryptedKey.encode(out);
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = version.decodeElement(data, offset);
		offset = issuerAndSerial.decodeElement(data, offset);
		offset = keyEncryptionAlgorithm.decodeElement(data, offset);
		offset = encryptedKey.decodeElement(data, offset);
		return endDecode(data, offset);
	}
}
