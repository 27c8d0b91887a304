package TelmeTec;

/**
 * Text comparison helpers of the provider layer.
 */
public class ByteDecoder
{
	public static boolean equalsIgnoreCase(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** Encodes in the format (8: base64) on one line. */
	public static byte[] encode(int format, byte[] b)
	{
		return ByteConverter.encode(format, b, true);
	}

	/** Decodes the format (8: base64). */
	public static byte[] convert(int format, byte[] b)
	{
		return ByteConverter.decode(format, b);
	}

	/** Decodes base64 (format 8), the encoding this class reads. */
	public static byte[] decode(byte[] b)
	{
		return convert(8, b);
	}

	public static String toText(byte[] b)
	{
		return ByteConverter.toText(b);
	}

	public static byte[] toBytes(String s)
	{
		return ByteConverter.toBytes(s);
	}
}
