/*
 * Keeps written bytes in memory. Writes that throw are passed to handleException and not to the
 * caller, and reset empties the buffer so it can be reused.
 */
package TelmeTec;

import java.io.ByteArrayOutputStream;

public class
ByteArrayBuffer extends OutputBuffer
{
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	@Override
	public void write(byte[] data, int offset, int length)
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
	public int size()
	{
		return bytes.size();
	}

	@Override
	public byte[] toByteArray()
	{
		return bytes.toByteArray();
	}

	@Override
	public void reset()
	{
		bytes.reset();
	}
}
