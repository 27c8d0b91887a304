package TelmeTec;

/** One element of a serializer (a certificate of a certificate set), kept as read with its tag. */
class CertificateChoice extends BaseSerializable
{
	byte[] data = new byte[0];

	@Override
	public void encode(PacketBuffer2 out) throws DatabaseException
	{
		out.writeBytes(data, tag);
	}

	@Override
	public void decode(PacketBuffer2 in) throws DatabaseException
	{
		data = in.readBytes();
		tag = in.getTag();
	}
}
