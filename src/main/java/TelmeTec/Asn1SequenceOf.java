package TelmeTec;

import java.util.Vector;

/** A DER SEQUENCE OF or SET OF: its elements are made by createElement while decoding. */
abstract class Asn1SequenceOf extends Asn1Element
{
	Vector elements = new Vector();

	public abstract void encode(DerBuffer der) throws DigestParameterException;

	protected abstract Asn1Element createElement();

	@Override
	protected Asn1Element newItem()
	{
		return createElement();
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		return decodeItems(data, offset, elements);
	}
}
