package TelmeTec;

/**
 * Splits SQL text into tokens: [bracket], `backtick` and "double-quoted" names, 'strings' with ''
 * escapes, numbers, @name, @@name and ? markers, comments and one- or two-character symbols.
 */
public class TokenStream
{
	private final String sql;
	private int pos = 0;
	private int pendingStart = 0;

	public TokenStream(String sql)
	{
		this.sql = sql == null ? "" : sql;
	}

	public boolean isAtEnd()
	{
		skipSpace();
		return pos >= sql.length();
	}

	public int getPosition()
	{
		return pos;
	}

	/** The text read since the last clearPendingText, the last token included. */
	public String getPendingText()
	{
		return sql.substring(pendingStart, pos);
	}

	public void clearPendingText()
	{
		pendingStart = pos;
	}

	private void skipSpace()
	{
		while (pos < sql.length())
		{
			char c = sql.charAt(pos);
			if (Character.isWhitespace(c))
				pos++;
			else if (sql.startsWith("--", pos))
			{
				int e = sql.indexOf('\n', pos);
				pos = e < 0 ? sql.length() : e + 1;
			}
			else if (sql.startsWith("/*", pos))
			{
				int e = sql.indexOf("*/", pos + 2);
				pos = e < 0 ? sql.length() : e + 2;
			}
			else
				break;
		}
	}

	public Token nextToken() throws DriverException
	{
		skipSpace();
		int start = pos;
		if (pos >= sql.length())
			return new Token(Token.END, "", "", start);
		char c = sql.charAt(pos);
		if (c == '[')
			return quotedName(start, ']');
		if (c == '`' || c == '"')
			return quotedName(start, c);
		if (c == '\'')
		{
			StringBuilder sb = new StringBuilder();
			pos++;
			while (true)
			{
				if (pos >= sql.length())
					throw error("Unterminated string literal.", start);
				char ch = sql.charAt(pos++);
				if (ch == '\'')
				{
					if (pos < sql.length() && sql.charAt(pos) == '\'')
						pos++;
					else
						break;
				}
				sb.append(ch);
			}
			return new Token(Token.STRING, sb.toString(), sql.substring(start, pos), start);
		}
		if (Character.isDigit(c) || (c == '.' && pos + 1 < sql.length() && Character.isDigit(sql.charAt(pos + 1))))
		{
			while (pos < sql.length() && (Character.isDigit(sql.charAt(pos)) || sql.charAt(pos) == '.'))
				pos++;
			if (pos < sql.length() && (sql.charAt(pos) == 'e' || sql.charAt(pos) == 'E'))
			{
				int p = pos + 1;
				if (p < sql.length() && (sql.charAt(p) == '+' || sql.charAt(p) == '-'))
					p++;
				if (p < sql.length() && Character.isDigit(sql.charAt(p)))
				{
					pos = p;
					while (pos < sql.length() && Character.isDigit(sql.charAt(pos)))
						pos++;
				}
			}
			String s = sql.substring(start, pos);
			return new Token(Token.NUMBER, s, s, start);
		}
		if (c == '?')
		{
			pos++;
			return new Token(Token.VARIABLE, "?", "?", start);
		}
		if (c == '@')
		{
			boolean system = sql.startsWith("@@", pos);
			pos += system ? 2 : 1;
			if (pos < sql.length() && "`[\"'".indexOf(sql.charAt(pos)) >= 0)
			{
				Token n = sql.charAt(pos) == '\'' ? nextToken() : quotedName(pos, sql.charAt(pos) == '[' ? ']' : sql.charAt(pos));
				return new Token(system ? Token.SYSTEM_VARIABLE : Token.VARIABLE, (system ? "@@" : "@") + n.value, sql.substring(start, pos), start);
			}
			while (pos < sql.length() && (isWordChar(sql.charAt(pos)) || sql.charAt(pos) == '.' && system))
				pos++;
			String s = sql.substring(start, pos);
			return new Token(system ? Token.SYSTEM_VARIABLE : Token.VARIABLE, s, s, start);
		}
		if (isWordChar(c))
		{
			while (pos < sql.length() && isWordChar(sql.charAt(pos)))
				pos++;
			String s = sql.substring(start, pos);
			return new Token(Token.WORD, s, s, start);
		}
		pos++;
		if (pos < sql.length())
		{
			String two = sql.substring(start, pos + 1);
			if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||"))
			{
				pos++;
				return new Token(Token.SYMBOL, two, two, start);
			}
		}
		String s = String.valueOf(c);
		return new Token(Token.SYMBOL, s, s, start);
	}

	private Token quotedName(int start, char close) throws DriverException
	{
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true)
		{
			if (pos >= sql.length())
				throw error("Unterminated quoted name.", start);
			char ch = sql.charAt(pos++);
			if (ch == close)
			{
				if (pos < sql.length() && sql.charAt(pos) == close)
					pos++;
				else
					break;
			}
			sb.append(ch);
		}
		return new Token(Token.NAME, sb.toString(), sql.substring(start, pos), start);
	}

	private static boolean isWordChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
	}

	DriverException error(String message, int position)
	{
		return new DriverException("SqlParser", message + " (position " + position + ")");
	}
}
