package TelmeTec;

import java.nio.charset.StandardCharsets;

/**
 * Byte array helpers; text is taken one char per byte (ISO-8859-1).
 */
public class ByteArrayUtils
{
	public static byte[] toBytes(String s)
	{
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A copy of b, or an empty array for null. */
	public static byte[] copyOf(byte[] b)
	{
		return b == null ? new byte[0] : b.clone();
	}
}
