package TelmeTec;

/** A DER element of the CMS structures: encode writes the content the subclass builds. */
abstract class CmsElement extends EncodableBase
{
	protected abstract void encodeContent(ByteSink out);

	@Override
	public void encode(ByteSink out) throws CertException
	{
		if (!isPresent())
			return;
		ByteSink b = new ByteSink();
		encodeContent(b);
		b.wrap(tag);
		out.write(b.toByteArray());
	}

	@Override
	public void encode(OutputBuffer out)
	{
		ByteSink b = new ByteSink();
		encode(b);
		out.write(b.toByteArray());
	}

}
