package TelmeTec;

public class BinaryValue extends CloneableBase
{
	private String text = "";
	private byte[] data = new byte[0];
	private boolean encoded = false;
	
	public BinaryValue(final String text, final byte[] data, final boolean encoded)
	{
		this.text = text;
		this.data = data;
		this.encoded = encoded;
	}
	
	public String getText()
	{
		return text;
	}

	public byte[] getData()
	{
		return data;
	}
	
	public boolean isEncoded()
	{
		return encoded;
	}
	
	public void setData(final byte[] data)
	{
		this.data = ByteArrayUtils.copyOf(data);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	
	
}
