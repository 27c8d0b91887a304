package TelmeTec;

import java.util.Vector;

/** A SEQUENCE OF EncodableBase items made by createEntry while decoding. */
abstract class EncodableList extends EncodableBase
{
	Vector items = new Vector();

	protected abstract EncodableBase createEntry();

	@Override
	protected Asn1Element newItem()
	{
		return createEntry();
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		return decodeItems(data, offset, items);
	}
}
