package TelmeTec;

import java.io.ByteArrayOutputStream;

/**
 * In-memory recording of a component's traffic (the RecordToString setting).
 */
public class RecordBuffer extends ByteArrayOutputStream
{
	public byte[] getContents()
	{
		return toByteArray();
	}
}
