package TelmeTec;

/** A DER element of a structure, kept as read or given as an EncodedValue. */
class ExtraElement extends Asn1Element
{
	ExtraElement()
	{
	}

	ExtraElement(EncodedValue value)
	{
		decodeElement(value.encoded, 0);
	}
}
