package TelmeTec;

import java.nio.ByteBuffer;

/** The bytes struct nodes live in, read and written as big-endian numbers at byte offsets. */
public class DataStore
{
	private final ByteBuffer bytes;

	public DataStore(int size)
	{
		bytes = ByteBuffer.allocate(size);
	}

	public long readLong(int offset)
	{
		return bytes.getLong(offset);
	}

	public void writeLong(int offset, long value)
	{
		bytes.putLong(offset, value);
	}
}
