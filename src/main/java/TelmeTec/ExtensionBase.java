package TelmeTec;

import java.math.BigInteger;

/** A DER INTEGER held as an int. */
class ExtensionBase extends Asn1Element
{
	int value;

	ExtensionBase()
	{
		tag = 2;
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		if (end > data.length)
			return offset;
		value = new BigInteger(data, offset, end - offset).intValue();
		return finishDecode(data, end);
	}

	@Override
	public void encode(OutputBuffer out)
	{
		content = BigInteger.valueOf(value).toByteArray();
		super.encode(out);
	}
}
