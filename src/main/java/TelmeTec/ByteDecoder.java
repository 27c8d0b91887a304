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
}
