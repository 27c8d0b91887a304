package TelmeTec;

/** How the SQL writer quotes names: a format such as "[%s]" and the parameter prefix; the five flags of the callers are not read by the writer. */
public class IdentifierQuote
{
	/** The ANSI open and close quote characters. */
	public static final char[] QUOTE_CHARS = { '"', '"' };

	public static final IdentifierQuote DEFAULT = new IdentifierQuote("[%s]", "@", true, false, true, false, false);

	private final String format;

	public IdentifierQuote(String format, String parameterPrefix, boolean f1, boolean f2, boolean f3, boolean f4, boolean f5)
	{
		this.format = format;
	}

	public String getOpen()
	{
		return format.substring(0, format.indexOf("%s"));
	}

	public String getClose()
	{
		return format.substring(format.indexOf("%s") + 2);
	}

	/** The name in quotes; a closing quote inside it is doubled. */
	public String quote(String name)
	{
		String close = getClose();
		return getOpen() + (close.length() > 0 ? name.replace(close, close + close) : name) + close;
	}
}
