package TelmeTec;

/**
 * One lexical token of a SQL text. value holds the unquoted text, text the text as written.
 */
public class Token
{
	public static final int END = 0;
	public static final int WORD = 1;
	public static final int NAME = 2;
	public static final int STRING = 3;
	public static final int NUMBER = 4;
	public static final int VARIABLE = 5;
	public static final int SYSTEM_VARIABLE = 6;
	public static final int SYMBOL = 7;

	public static final Token SEMICOLON = new Token(SYMBOL, ";", ";", -1);

	public final int type;
	public final String value;
	public final String text;
	/** True for a string literal. */
	public final boolean quoted;
	public final int position;

	public Token(int type, String value, String text, int position)
	{
		this.type = type;
		this.value = value;
		this.text = text;
		this.quoted = type == STRING;
		this.position = position;
	}

	/**
	 * True when this token is the given keyword or symbol; keywords compare ignoring case, quoted
	 * names and literals never match.
	 */
	public boolean equals(String s)
	{
		return (type == WORD || type == SYMBOL) && value.equalsIgnoreCase(s);
	}

	public boolean isEnd()
	{
		return type == END;
	}

	/** True for a @name or ? parameter marker. */
	public boolean isVariable()
	{
		return type == VARIABLE;
	}

	/** True for a plain word or a quoted name. */
	public boolean isName()
	{
		return type == WORD || type == NAME;
	}

	/** The text for an error message; "end of statement" at the end. */
	public String shown()
	{
		return text.length() == 0 ? "end of statement" : text;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
