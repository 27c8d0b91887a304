package TelmeTec;

/** A DER element of a codec (an AlgorithmIdentifier in a digest set), kept as read. */
class HeadCodec extends BaseCodec
{
	public int decodeHeader(byte[] data, int offset)
	{
		return read(data, offset);
	}
}
