package TelmeTec;

/** Asn1Element under the names of the filters: parse drives a decode, decode is the content hook. */
class BaseFilter extends Asn1Element
{
	public int parse(byte[] data, int offset)
	{
		return decodeElement(data, offset);
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		return decode(data, offset);
	}

	/** Without a hook of the subclass the content is kept as read. */
	@Override
	protected int decode(byte[] data, int offset)
	{
		return super.decodeContent(data, offset);
	}

	protected int parseRemaining(byte[] data, int offset)
	{
		return finishDecode(data, offset);
	}
}
