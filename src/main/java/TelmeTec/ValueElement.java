package TelmeTec;

/** A DER INTEGER of any size, kept as its content bytes. */
class ValueElement extends Asn1Element
{
	ValueElement()
	{
		tag = 2;
		content = new byte[] { 0 };
	}
}
