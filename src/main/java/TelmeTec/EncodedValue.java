package TelmeTec;

/** The DER encoding of one element. */
class EncodedValue
{
	byte[] encoded;

	EncodedValue(byte[] encoded)
	{
		this.encoded = encoded;
	}
}
