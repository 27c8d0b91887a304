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

	public static String asString(byte[] b)
	{
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/** Base64 with line breaks and other non-alphabet bytes skipped. */
	public static byte[] decodeBase64(byte[] b)
	{
		return java.util.Base64.getMimeDecoder().decode(b);
	}

	public static byte[] subBytes(byte[] b, int offset, int length)
	{
		return java.util.Arrays.copyOfRange(b, offset, offset + length);
	}

	/** Names match when equal, ignoring case. */
	public static boolean matches(String name, String other)
	{
		return name.equalsIgnoreCase(other);
	}

	public static boolean bytesEqual(byte[] a, byte[] b)
	{
		return a != null && java.util.Arrays.equals(a, b);
	}
}
