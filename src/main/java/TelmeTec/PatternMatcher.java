package TelmeTec;

import java.util.regex.Pattern;

/**
 * A compiled regular expression. Flag 4 makes it ignore case.
 */
public class PatternMatcher
{
	private final Pattern pattern;

	public PatternMatcher(String regex)
	{
		this(regex, 0);
	}

	public PatternMatcher(String regex, int flags)
	{
		pattern = Pattern.compile(regex, (flags & 4) != 0 ? Pattern.CASE_INSENSITIVE : 0);
	}

	/** Matches the whole text. */
	public MatchResult match(String text)
	{
		return new MatchResult(pattern.matcher(text));
	}

	/** True when the whole text matches. */
	public boolean matches(String text)
	{
		return match(text).matches();
	}
}
