package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/**
 * Key components in order: writeBytes adds one, readBytes returns them one by one.
 */
public class KeyParameters
{
	private final List<byte[]> parts = new ArrayList<>();
	private int next;

	public void writeBytes(byte[] b)
	{
		parts.add(b == null ? new byte[0] : b.clone());
	}

	public byte[] readBytes() throws EngineException
	{
		if (next >= parts.size())
			throw new EngineException(280, "Key data has no more components.");
		return parts.get(next++).clone();
	}

	public boolean hasMore()
	{
		return next < parts.size();
	}
}
