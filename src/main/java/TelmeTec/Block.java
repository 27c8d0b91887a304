package TelmeTec;

/** A DER INTEGER field, kept as its content bytes. */
class Block extends BinaryValue
{
	Block()
	{
		tag = 2;
	}
}
