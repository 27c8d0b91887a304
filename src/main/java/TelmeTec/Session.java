package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/**
 * Token cursor the statement parsers read from: next/peek/expect, with errors that name the
 * position in the SQL text.
 */
public class Session
{
	private final List<Token> tokens = new ArrayList<Token>();
	private int index = 0;
	private final String sql;
	/** The @name and ? markers met so far, in order. */
	final TableRefs<Field> parameters = new TableRefs<Field>();

	public Session(String sql) throws DriverException
	{
		this.sql = sql;
		TokenStream ts = new TokenStream(sql);
		Token t;
		do
		{
			t = ts.nextToken();
			tokens.add(t);
		}
		while (!t.isEnd());
		// A statement always ends with a semicolon token before the end token.
		if (tokens.size() < 2 || !tokens.get(tokens.size() - 2).equals(";"))
			tokens.add(tokens.size() - 1, new Token(Token.SYMBOL, ";", "", t.position));
	}

	public String getText()
	{
		return sql;
	}

	public Token next()
	{
		Token t = tokens.get(index);
		if (index < tokens.size() - 1)
			index++;
		return t;
	}

	public Token peek()
	{
		return tokens.get(index);
	}

	public Token peek(int ahead)
	{
		return tokens.get(Math.min(index + ahead, tokens.size() - 1));
	}

	/** Consumes the next token when it is the given keyword or symbol. */
	public boolean accept(String s)
	{
		if (peek().equals(s))
		{
			next();
			return true;
		}
		return false;
	}

	public Token expect(String s) throws DriverException
	{
		Token t = peek();
		if (!t.equals(s))
			throw error(Messages2.format("Expected [{0}] but found [{1}].", s, t.shown()));
		return next();
	}

	public Token expectKeyword(String s) throws DriverException
	{
		return expect(s);
	}

	/** Reads a name: a word or a quoted name. */
	public String name() throws DriverException
	{
		Token t = peek();
		if (!t.isName())
			throw error(Messages2.format("Expected a name but found [{0}].", t.shown()));
		return next().value;
	}

	/** True at the closing semicolon or the end. */
	public boolean isAtEnd()
	{
		return peek().isEnd() || (peek().equals(";") && peek(1).isEnd());
	}

	/** Fails unless only the closing semicolon is left. */
	public void expectEnd() throws DriverException
	{
		if (!isAtEnd())
			throw error(Messages2.format("Syntax error near [{0}].", peek().shown()));
	}

	/** The parse error for the current token, with its position in the SQL text. */
	public DriverException error(String message)
	{
		return new DriverException("SqlParser", message + " (position " + Math.max(peek().position, 0) + ")");
	}
}
