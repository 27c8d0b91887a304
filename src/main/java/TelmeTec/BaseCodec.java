package TelmeTec;

/**
 * Asn1Element under the names of the codecs: type is the tag, read drives a decode, readContent
 * or decode is the content hook, and finish or decodeBase ends it.
 */
abstract class BaseCodec extends Asn1Element
{
	int type = -1;
	int version;
	int commandCode;

	@Override
	public int getTag() { return type; }
	@Override
	public void setTag(int tag) { type = tag; }

	public void encode(ByteBuffer2 buffer) throws CryptoException
	{
		buffer.write(toDer());
	}

	public void writeVersion(ByteBuffer2 buffer) throws CryptoException
	{
		encode(buffer);
	}

	public int read(byte[] data, int offset)
	{
		return decodeElement(data, offset);
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		return readContent(data, offset);
	}

	protected int readContent(byte[] data, int offset)
	{
		return decode(data, offset);
	}

	/** Without a hook of the subclass the content is kept as read. */
	@Override
	protected int decode(byte[] data, int offset)
	{
		return super.decodeContent(data, offset);
	}

	protected int finish(byte[] data, int offset)
	{
		return finishDecode(data, offset);
	}

	protected int decodeBase(byte[] data, int offset)
	{
		return finishDecode(data, offset);
	}

	protected int peekType(byte[] data, int offset)
	{
		return readTag(data, offset);
	}
}
