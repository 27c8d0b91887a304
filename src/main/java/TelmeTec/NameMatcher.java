package TelmeTec;

/**
 * Matches an algorithm name against a provider's algorithm name, ignoring case and dashes, so
 * "SHA1" matches "SHA-1".
 */
public class NameMatcher
{
	public static boolean matches(String name, String algorithm)
	{
		return name != null && algorithm != null
				&& name.replace("-", "").equalsIgnoreCase(algorithm.replace("-", ""));
	}
}
