package TelmeTec;

/** AsnInput under the names of the serializers. */
class PacketBuffer2 extends AsnInput
{
	PacketBuffer2()
	{
	}

	PacketBuffer2(byte[] data)
	{
		super(data);
	}

	@Override
	protected AsnInput newChild()
	{
		return new PacketBuffer2();
	}

	public PacketBuffer2 openSequence() throws DatabaseException
	{
		return (PacketBuffer2) readSequence();
	}

	public PacketBuffer2 slice() throws DatabaseException
	{
		return openSequence();
	}

	public boolean isEmpty() { return atEnd(); }
	public void close() throws DatabaseException { endSequence(); }
	public void release() throws DatabaseException { endSequence(); }
	public void setProtocolId(int id) { wrap(id); }
	public void writeTag(int tag) { setTag(tag); }
	public int getTagClass() { return getTag() >> 6; }
	public int getTagNumber() { return getTag() & 0x1f; }
	public boolean isConstructed() { return (getTag() & 0x20) != 0; }

	/** Appends an identifier byte (class, constructed bit, number) and a DER length. */
	public void writeHeader(int tagClass, int tagNumber, int length, boolean constructed)
	{
		byte[] h = OutputBuffer.header(tagClass << 6 | (constructed ? 0x20 : 0) | tagNumber, length);
		write(h, 0, h.length, h.length);
	}
}
