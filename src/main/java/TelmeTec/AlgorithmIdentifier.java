package TelmeTec;

/** An AlgorithmIdentifier: SEQUENCE of the algorithm OID and its parameters (NULL unless set or left out). */
class AlgorithmIdentifier extends CmsElement
{
	ObjectIdentifier algorithm = new ObjectIdentifier();
	EncodableBase parameters = new AsnNull();

	AlgorithmIdentifier()
	{
		tag = 0x30;
		algorithm.setNullable(false);
	}

	@Override
	protected void encodeContent(ByteSink out)
	{
		algorithm.encode(out);
		if (parameters != null && parameters.isPresent())
			parameters.encode(out);
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = algorithm.decodeElement(data, offset);
		if (offset < end)
		{
			parameters = new AsnValue();
			offset = parameters.decodeElement(data, offset);
		}
		else
			parameters.setPresent(false);
		return endDecode(data, offset);
	}
}
