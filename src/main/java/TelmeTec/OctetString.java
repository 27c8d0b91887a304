package TelmeTec;

/** A DER OCTET STRING. */
class OctetString extends AsnValue
{
	OctetString()
	{
		tag = 4;
	}

	OctetString(byte[] data)
	{
		this();
		this.data = data;
	}
}
