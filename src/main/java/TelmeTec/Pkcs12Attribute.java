package TelmeTec;

/** A PKCS#12 bag attribute (SEQUENCE of type and values), kept as read. */
class Pkcs12Attribute extends BinaryValue
{
	private boolean optional;

	Pkcs12Attribute()
	{
		tag = 0x30;
	}

	public void setOptional(boolean optional)
	{
		this.optional = optional;
	}

	/** An optional attribute that is not next in the input is left unread. */
	@Override
	public void decode(AsnInput in) throws CodecException
	{
		if (optional && (in.atEnd() || in.peekTag() != tag))
			return;
		super.decode(in);
	}
}
