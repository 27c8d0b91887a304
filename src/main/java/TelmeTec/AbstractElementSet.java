package TelmeTec;

import java.util.Vector;

/** A SET OF BaseCodec elements made by newElement; its tag is tagNumber. */
abstract class AbstractElementSet extends Asn1Element
{
	int tagNumber = -1;
	Vector elements = new Vector();

	public abstract void encode(ByteBuffer2 out) throws CryptoException;

	protected abstract BaseCodec newElement();

	@Override
	public int getTag() { return tagNumber; }
	@Override
	public void setTag(int tag) { tagNumber = tag; }

	@Override
	protected Asn1Element newItem()
	{
		return newElement();
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		return decodeItems(data, offset, elements);
	}
}
