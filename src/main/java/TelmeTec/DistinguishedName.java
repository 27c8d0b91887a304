package TelmeTec;

/** An X.501 Name, the CHOICE of one RDNSequence (no tag of its own). */
class DistinguishedName extends EncodableBase
{
	RdnSequence rdnSequence = new RdnSequence();

	@Override
	protected int decodeElement(byte[] data, int offset)
	{
		offset = rdnSequence.decodeElement(data, offset);
		complete = rdnSequence.complete;
		return offset;
	}

	@Override
	public void encode(ByteSink out) throws CertException
	{
		rdnSequence.encode(out);
	}

	@Override
	public void encode(OutputBuffer out)
	{
		rdnSequence.encode(out);
	}
}
