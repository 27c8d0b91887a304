package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class
ByteArrayBuffer extends OutputBuffer
{
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	/**
	 * Write failures go to handleException instead of straight to the caller.
	 */
	@Override
	public void write(byte[] data, int offset, int length) throws IOException
	{
		try
		{
			bytes.write(data, offset, length);
		}
		catch (Exception ex)
		{
			handleException(ex);
		}
	}

	@Override
	public int size() throws IOException
	{
		return bytes.size();
	}

	@Override
	public byte[] toByteArray() throws IOException
	{
		return bytes.toByteArray();
	}

	@Override
	public void reset() throws IOException
	{
		bytes.reset();
	}
}
