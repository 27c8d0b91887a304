package TelmeTec;

/** An AlgorithmIdentifier: SEQUENCE of an OBJECT IDENTIFIER and optional parameters kept as read. */
class AlgorithmId extends SerializableField
{
	ObjectIdentifier objectId = new ObjectIdentifier();
	byte[] parameters;

	AlgorithmId()
	{
		tag = 0x30;
	}

	@Override
	public void encode(AsnInput out) throws CodecException
	{
		AsnInput b = new AsnInput();
		b.writeBytes(ObjectIdentifier.toContent(objectId.value), 6);
		if (parameters != null)
			b.write(parameters, 0, parameters.length, parameters.length);
		b.wrap(tag);
		out.write(b.getBytes(), b.getOffset(), b.getLength(), b.getLength());
	}

	@Override
	public void decode(AsnInput in) throws CodecException
	{
		AsnInput s = in.readSequence();
		checkTag(s);
		byte[] oid = s.readBytes();
		if (s.getTag() != 6)
			throw new CodecException(223, "AlgorithmIdentifier without an OBJECT IDENTIFIER.");
		objectId.value = ObjectIdentifier.toText(oid, 0, oid.length);
		parameters = s.atEnd() ? null : s.readElement();
		s.endSequence();
	}
}
