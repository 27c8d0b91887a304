package TelmeTec;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between text and bytes where a char holds one byte (ISO-8859-1).
 */
public class ByteConverter
{
	public static byte[] toBytes(String s)
	{
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
	}

	public static String toText(byte[] b)
	{
		return b == null ? "" : new String(b, StandardCharsets.ISO_8859_1);
	}

	/** Equal ignoring case; null equals only null. */
	public static boolean textEquals(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** The first (at most 8) bytes from off as a big-endian number. */
	public static long toLong(byte[] b, int off, int len)
	{
		long v = 0;
		for (int i = off; i < off + Math.min(len, 8); i++)
			v = (v << 8) | (b[i] & 0xff);
		return v;
	}
}
