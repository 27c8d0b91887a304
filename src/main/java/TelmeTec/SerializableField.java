package TelmeTec;

/** A DER field written to and read from an AsnInput. */
abstract class SerializableField
{
	int tag;

	public abstract void encode(AsnInput out) throws CodecException;

	public abstract void decode(AsnInput in) throws CodecException;

	public void serialize(PacketBuffer2 out) throws DatabaseException
	{
		encode(out);
	}

	public void deserialize(PacketBuffer2 in) throws DatabaseException
	{
		decode(in);
	}

	/** Checks that the element opened or read last in the input has this field's tag. */
	void checkTag(AsnInput in) throws CodecException
	{
		if (in.getTag() != tag)
			throw new CodecException(223, "Unexpected DER tag 0x" + Integer.toHexString(in.getTag()) + " (0x" + Integer.toHexString(tag) + " expected).");
	}
}
