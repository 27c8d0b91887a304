package TelmeTec;

/** A DER NULL. */
class AsnNull extends AsnValue
{
	AsnNull()
	{
		tag = 5;
	}
}
