/*
 * Writes the header, body, trailer and meta parts in that fixed order and reads them back in the
 * same order, so the two methods must change together.
 */
package TelmeTec;

class CompositeSerializer
	extends BaseSerializable
{
	HeaderCodec2 header = new HeaderCodec2();
	BodyCodec body = new BodyCodec();
	TrailerCodec trailer = new TrailerCodec();
	MetaCodec meta = new MetaCodec();

	public CompositeSerializer()
	{
		protocolId = 48;
	}

	@Override
	public void serialize(PacketBuffer2 buffer)
		throws DatabaseException
	{
		// The parts go into a scratch buffer so the whole block can carry protocolId before it is
		// copied into the caller's buffer.
		PacketBuffer2 buffer2 = new PacketBuffer2();
		header.serialize(buffer2);
		body.serialize(buffer2);
		trailer.serialize(buffer2);
		meta.serialize(buffer2);
		buffer2.setProtocolId(protocolId);
		buffer.write(buffer2.getBytes(), buffer2.getOffset(), buffer2.getLength(), buffer2.getCapacity());
	}

	@Override
	public void deserialize(PacketBuffer2 buffer)
		throws DatabaseException
	{
		PacketBuffer2 buffer2 = buffer.slice();
		checkProtocolId(buffer2);
		header.deserialize(buffer2);
		body.deserialize(buffer2);
		trailer.deserialize(buffer2);
		meta.deserialize(buffer2);
		buffer2.release();
	}
}
