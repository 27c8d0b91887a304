package TelmeTec;

/** The closing DER element of a codec, kept as read. */
class TailCodec extends HeadCodec
{
	public int decodeTail(byte[] data, int offset)
	{
		return read(data, offset);
	}
}
