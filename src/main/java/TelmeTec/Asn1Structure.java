package TelmeTec;

/** A constructed DER element whose fields the subclass encodes and decodes in order. */
abstract class Asn1Structure extends Asn1Element
{
	public abstract void encode(DerOutput out) throws DigestParameterException;

	@Override
	protected abstract int decodeContent(byte[] data, int offset);
}
