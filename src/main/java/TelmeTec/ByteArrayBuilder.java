package TelmeTec;

import java.io.ByteArrayOutputStream;

/** A growable byte array. */
public class ByteArrayBuilder extends ByteArrayOutputStream
{
	public void append(byte[] data, int offset, int length)
	{
		write(data, offset, length);
	}

	public void append(byte[] data)
	{
		write(data, 0, data.length);
	}

	public int length()
	{
		return size();
	}
}
