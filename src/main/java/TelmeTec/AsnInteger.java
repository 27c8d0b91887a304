package TelmeTec;

import java.math.BigInteger;

/** A DER INTEGER: value for small numbers, data for the two's-complement bytes (a serial number). */
class AsnInteger extends AsnValue
{
	int value;

	AsnInteger()
	{
		tag = 2;
		data = null;
	}

	@Override
	protected int decodeContent(byte[] bytes, int offset)
	{
		offset = super.decodeContent(bytes, offset);
		if (complete)
			value = new BigInteger(data).intValue();
		return offset;
	}

	@Override
	public void encode(ByteSink out) throws CertException
	{
		byte[] keep = data;
		if (data == null)
			data = BigInteger.valueOf(value).toByteArray();
		super.encode(out);
		data = keep;
	}
}
