package TelmeTec;

import java.util.Vector;

/** The RDNSequence of a Name: SEQUENCE OF RelativeName. */
class RdnSequence extends CmsElement
{
	Vector elements = new Vector();

	RdnSequence()
	{
		tag = 0x30;
	}

	@Override
	protected Asn1Element newItem()
	{
		return new RelativeName();
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		return decodeItems(data, offset, elements);
	}

	@Override
	protected void encodeContent(ByteSink out)
	{
		for (int i = 0; i < elements.size(); i++)
			((RelativeName) elements.get(i)).encode(out);
	}
}
