package TelmeTec;

/** Raw key bytes (the HMAC key of XmlSignature). */
class KeyBuffer
{
	private byte[] bytes = new byte[0];

	public byte[] getBytes()
	{
		return bytes.clone();
	}

	public void setBytes(byte[] value)
	{
		bytes = value == null ? new byte[0] : value.clone();
	}

	public void clear()
	{
		bytes = new byte[0];
	}

	public int length()
	{
		return bytes.length;
	}
}
