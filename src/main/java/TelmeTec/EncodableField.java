package TelmeTec;

/** A structure whose content hook is encodeLength and whose end is decodeTrailer. */
abstract class EncodableField extends Asn1Element
{
	@Override
	public abstract void encode(OutputBuffer out) throws DigestParameterException;

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		return encodeLength(data, offset);
	}

	/** Decodes the fields of the content. */
	protected abstract int encodeLength(byte[] data, int offset);

	protected int decodeTrailer(byte[] data, int offset)
	{
		return finishDecode(data, offset);
	}
}
