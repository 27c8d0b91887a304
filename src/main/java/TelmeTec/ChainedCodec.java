package TelmeTec;

class ChainedCodec
	extends BaseCodec
{
	HeadCodec headCodec = new HeadCodec();
	TailCodec tailCodec = new TailCodec();

	public ChainedCodec()
	{
		type = 48;
	}

	@Override
	public void encode(ByteBuffer2 buffer)
		throws CryptoException
	{
		// The parts are built in a separate buffer so they can be stamped with type before
		// being appended.
		ByteBuffer2 buffer2 = new ByteBuffer2();
		headCodec.encode(buffer2);
		tailCodec.encode(buffer2);
		buffer2.setId(type);
		buffer.writeBytes(buffer2.toBytes());
	}

	/**
	 * Decoding stops after the head or the tail unless that part is marked as chained; only then
	 * does the base decoder continue from the returned offset.
	 */
	@Override
	protected int decode(byte[] buffer, int skip)
	{
		int startIndex = headCodec.decodeHeader(buffer, skip);
		if (!headCodec.chained)
			return startIndex;
		startIndex = tailCodec.decodeTail(buffer, startIndex);
		if (!tailCodec.chained)
			return startIndex;
		return decodeBase(buffer, startIndex);
	}
}
