package TelmeTec;

/** The LIKE 'pattern' or WHERE condition of a SHOW statement or an INFORMATION_SCHEMA select. */
public class PatternFilter
{
	private final String pattern;
	private final Condition condition;

	public PatternFilter(String pattern, Condition condition)
	{
		this.pattern = pattern;
		this.condition = condition;
	}

	/** The LIKE pattern, or null. */
	public String getPattern()
	{
		return pattern;
	}

	/** The WHERE condition, or null. */
	public Condition getCondition()
	{
		return condition;
	}

	/** True when the value matches the LIKE pattern (% and _ wildcards, case ignored); true without one. */
	public boolean matches(String value)
	{
		if (pattern == null)
			return true;
		if (value == null)
			return false;
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray())
			re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(value).matches();
	}
}
