package TelmeTec;

/** A DER BIT STRING field; data starts with the count of unused bits. */
class BitString extends BinaryValue
{
	BitString()
	{
		tag = 3;
		data = new byte[] { 0 };
	}
}
