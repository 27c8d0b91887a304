package TelmeTec;

/** Asn1Element under the names of the PKCS#12 structures: endDecode, readByte and valid. */
abstract class EncodableBase extends Asn1Element
{
	public void encode(ByteSink out) throws CertException
	{
		super.encode(out);
	}

	protected int endDecode(byte[] data, int offset)
	{
		return finishDecode(data, offset);
	}

	protected int readByte(byte[] data, int offset)
	{
		return readTag(data, offset);
	}
}
