package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/** A DER OBJECT IDENTIFIER; value is its dotted text. */
class ObjectIdentifier extends EncodableBase
{
	String value = "";

	ObjectIdentifier()
	{
		tag = 6;
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		if (end > data.length)
			return offset;
		value = toText(data, offset, end);
		return endDecode(data, end);
	}

	@Override
	public void encode(ByteSink out) throws CertException
	{
		if (value.length() == 0)
		{
			if (nullable)
				out.write(new byte[] { 5, 0 });
			return;
		}
		content = toContent(value);
		super.encode(out);
	}

	/** The dotted text of the content bytes from..to: base-128 arcs, the first two joined as 40x+y. */
	static String toText(byte[] data, int from, int to)
	{
		StringBuilder text = new StringBuilder();
		BigInteger arc = BigInteger.ZERO;
		for (int i = from; i < to; i++)
		{
			arc = arc.shiftLeft(7).or(BigInteger.valueOf(data[i] & 0x7f));
			if ((data[i] & 0x80) != 0)
				continue;
			if (text.length() == 0)
			{
				int first = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
				text.append(first).append('.').append(arc.subtract(BigInteger.valueOf(40L * first)));
			}
			else
				text.append('.').append(arc);
			arc = BigInteger.ZERO;
		}
		return text.toString();
	}

	static byte[] toContent(String oid)
	{
		String[] parts = oid.split("\\.");
		if (parts.length < 2)
			throw new CertException(224, "Invalid object identifier \"" + oid + "\".");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < parts.length; i++)
		{
			BigInteger arc = new BigInteger(parts[i]);
			if (i == 1)
				arc = arc.add(BigInteger.valueOf(40L * Integer.parseInt(parts[0])));
			int groups = Math.max(1, (arc.bitLength() + 6) / 7);
			for (int g = groups - 1; g >= 0; g--)
				out.write(arc.shiftRight(7 * g).intValue() & 0x7f | (g > 0 ? 0x80 : 0));
		}
		return out.toByteArray();
	}
}
