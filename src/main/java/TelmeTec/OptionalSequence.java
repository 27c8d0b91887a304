package TelmeTec;

/** An optional SEQUENCE kept as read. */
class OptionalSequence extends Asn1Element
{
	OptionalSequence()
	{
		tag = 0x30;
		setPresent(false);
	}
}
