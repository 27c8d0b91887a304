package TelmeTec;

import java.util.Vector;

/** A SEQUENCE whose items are kept as read. */
class CmsSequence extends CmsElement
{
	Vector items = new Vector();

	CmsSequence()
	{
		tag = 0x30;
	}

	AsnValue item(int i)
	{
		return (AsnValue) items.get(i);
	}

	@Override
	protected Asn1Element newItem()
	{
		return new AsnValue();
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		return decodeItems(data, offset, items);
	}

	@Override
	protected void encodeContent(ByteSink out)
	{
		for (int i = 0; i < items.size(); i++)
			item(i).encode(out);
	}
}
