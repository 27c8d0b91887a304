package TelmeTec;

/**
 * SerializableField of the serializers: protocolId is the tag that checkProtocolId checks.
 * Subclasses override encode/decode or serialize/deserialize on a PacketBuffer2; each pair runs
 * the other.
 */
abstract class BaseSerializable extends SerializableField
{
	int protocolId;

	public void encode(PacketBuffer2 out) throws DatabaseException
	{
		serialize(out);
	}

	public void decode(PacketBuffer2 in) throws DatabaseException
	{
		deserialize(in);
	}

	@Override
	public void encode(AsnInput out) throws CodecException
	{
		encode((PacketBuffer2) out);
	}

	@Override
	public void decode(AsnInput in) throws CodecException
	{
		decode((PacketBuffer2) in);
	}

	void checkProtocolId(AsnInput in) throws DatabaseException
	{
		if (in.getTag() != protocolId)
			throw new DatabaseException(223, "Unexpected DER tag 0x" + Integer.toHexString(in.getTag()) + " (0x" + Integer.toHexString(protocolId) + " expected).");
	}
}
