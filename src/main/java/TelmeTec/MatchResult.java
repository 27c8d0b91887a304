package TelmeTec;

import java.util.regex.Matcher;

/**
 * The result of matching a whole text against a PatternMatcher.
 */
public class MatchResult
{
	private final Matcher matcher;
	private final boolean matched;

	MatchResult(Matcher matcher)
	{
		this.matcher = matcher;
		matched = matcher.matches();
	}

	public boolean matches() { return matched; }

	public String group(int i) { return matched ? matcher.group(i) : null; }
}
