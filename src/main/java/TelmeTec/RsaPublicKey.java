package TelmeTec;

/** An RSAPublicKey: SEQUENCE of the modulus and the public exponent. */
class RsaPublicKey extends SerializableField
{
	Block modulus = new Block();
	Block publicExponent = new Block();

	RsaPublicKey()
	{
		tag = 0x30;
	}

	@Override
	public void encode(AsnInput out) throws CodecException
	{
		AsnInput b = new AsnInput();
		modulus.encode(b);
		publicExponent.encode(b);
		b.wrap(tag);
		out.write(b.getBytes(), b.getOffset(), b.getLength(), b.getLength());
	}

	@Override
	public void decode(AsnInput in) throws CodecException
	{
		AsnInput s = in.readSequence();
		checkTag(s);
		modulus.decode(s);
		publicExponent.decode(s);
		s.endSequence();
	}
}
