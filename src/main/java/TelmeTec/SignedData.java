package TelmeTec;

import java.util.Vector;

/**
 * A PKCS#7 SignedData, read and written by AesExtraField, whose layout it is. header is the
 * encapsulated ContentInfo written in its place; certificates are the [0] certificates.
 */
class SignedData extends AesExtraField
{
	ContentInfo header = new ContentInfo();
	Vector certificates;

	SignedData()
	{
		aesField = new ExtendedCertificatesSequence()
		{
			@Override
			protected Asn1Element createElement()
			{
				return new Certificate();
			}
		};
		aesField.tag = 160;
		certificates = aesField.elements;
		header.content = new ContentValue();
		// The digest algorithms and signer infos are SETs, empty in a certificates-only SignedData.
		nameField.tag = 0x31;
		trailerField.tag = 0x31;
	}

	@Override
	public void encode(DerOutput out) throws DigestParameterException
	{
		extraField = new ExtraElement(new EncodedValue(header.encode()));
		super.encode(out);
	}
}
