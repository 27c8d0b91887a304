package TelmeTec;

/** ByteArrayBuilder under the names the MIME code uses. */
public class ByteBuilder extends ByteArrayBuilder
{
	public ByteBuilder()
	{
	}

	public ByteBuilder(byte[] data)
	{
		append(data);
	}

	public void put(byte[] data)
	{
		append(data);
	}

	public void putRange(byte[] data, int offset, int length)
	{
		append(data, offset, length);
	}

	public byte[] toBytes()
	{
		return toByteArray();
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		if (data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
			if (data[i] != prefix[i])
				return false;
		return true;
	}
}
