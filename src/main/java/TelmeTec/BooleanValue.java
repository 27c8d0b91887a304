package TelmeTec;

/**
 * An optional element read as a flag: value tells whether it is there. A BOOLEAN (tag 1) read
 * gives its truth value. Content read with another tag is kept and encoded back unchanged.
 */
class BooleanValue extends EncodableBase
{
	private boolean value;
	private boolean read;

	public boolean getValue() { return value; }
	public void setValue(boolean value) { this.value = value; }

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = super.decodeContent(data, offset);
		if (complete)
		{
			read = true;
			value = tag != 1 || (content.length == 1 && content[0] != 0);
		}
		return offset;
	}

	@Override
	public void encode(ByteSink out) throws CertException
	{
		if (!read)
		{
			content = new byte[] { (byte) (value ? 0xff : 0) };
			if (tag < 0)
				tag = 1;
		}
		super.encode(out);
	}
}
