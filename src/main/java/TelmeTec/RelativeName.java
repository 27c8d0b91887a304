package TelmeTec;

import java.util.Vector;

/** A RelativeDistinguishedName: SET OF AttributeValue. */
class RelativeName extends CmsElement
{
	Vector attributes = new Vector();

	RelativeName()
	{
		tag = 0x31;
	}

	@Override
	protected Asn1Element newItem()
	{
		return new AttributeValue();
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		return decodeItems(data, offset, attributes);
	}

	@Override
	protected void encodeContent(ByteSink out)
	{
		for (int i = 0; i < attributes.size(); i++)
			((AttributeValue) attributes.get(i)).encode(out);
	}
}
