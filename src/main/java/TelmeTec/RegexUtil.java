package TelmeTec;

/** Regular-expression helpers. */
public class RegexUtil
{
	public static String replaceAll(String text, String regex, String replacement)
	{
		return text.replaceAll(regex, replacement);
	}
}
