package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/**
 * SET [GLOBAL|SESSION] name = value, @var = value, @@[global.|session.]name = value,
 * NAMES charset [COLLATE collation], CHARACTER SET charset, [scope] TRANSACTION ... .
 * Each entry is read back as the MySQL front end reads it: getName(i) gives the scope ("@" for a
 * user variable, GLOBAL, SESSION or null), getValue(i) the variable name and getScope(i) the value.
 */
public class SetVariables extends TableDescriptor
{
	/** The scope of a user variable; compared by reference by the MySQL front end. */
	public static final String USER_SCOPE = "@";

	private final List<String[]> entries = new ArrayList<String[]>();

	public SetVariables(Session s, Connection2 connection) throws Exception
	{
		super(connection);
		this.commandType = s.expect("SET").value.toUpperCase();
		do
		{
			String scope = null;
			if (s.peek().equals("GLOBAL") || s.peek().equals("SESSION") || s.peek().equals("LOCAL"))
				scope = s.next().value.toUpperCase();
			Token t = s.peek();
			String name;
			if (t.type == Token.VARIABLE && t.value.startsWith("@"))
			{
				s.next();
				scope = USER_SCOPE;
				name = t.value.substring(1);
			}
			else if (t.type == Token.SYSTEM_VARIABLE)
			{
				s.next();
				name = t.value.substring(2);
				int dot = name.indexOf('.');
				if (dot > 0)
				{
					scope = name.substring(0, dot).toUpperCase();
					name = name.substring(dot + 1);
				}
			}
			else if (s.accept("NAMES"))
			{
				String value = s.next().value;
				if (s.accept("COLLATE"))
					value = value + "." + s.next().value;
				entries.add(new String[] { scope, "NAMES", value });
				continue;
			}
			else if (t.equals("CHARACTER") && s.peek(1).equals("SET"))
			{
				s.next();
				s.next();
				entries.add(new String[] { scope, "CHARACTER SET", s.next().value });
				continue;
			}
			else if (s.accept("TRANSACTION"))
			{
				StringBuilder sb = new StringBuilder();
				while (!s.isAtEnd() && !s.peek().equals(","))
					sb.append(sb.length() > 0 ? " " : "").append(s.next().value);
				entries.add(new String[] { scope, "TRANSACTION", sb.toString() });
				continue;
			}
			else
				name = s.name();
			s.expect("=");
			if (s.peek().type == Token.WORD && (s.peek(1).equals(",") || s.peek(1).equals(";")) && !s.peek().equals("NULL"))
			{
				// ON, OFF, DEFAULT and other bare words are kept as written
				entries.add(new String[] { scope, name, s.next().value });
				continue;
			}
			Item value = parseExpression(s);
			entries.add(new String[] { scope, name, value.isConstant() ? value.getValue().asString(null) : value.toString() });
		}
		while (s.accept(","));
		s.expectEnd();
	}

	public int getCount()
	{
		return entries.size();
	}

	/** The scope of entry i. */
	public String getName(int i)
	{
		return entries.get(i)[0];
	}

	/** The variable name of entry i. */
	public String getValue(int i)
	{
		return entries.get(i)[1];
	}

	/** The value of entry i. */
	public String getScope(int i)
	{
		return entries.get(i)[2];
	}
}
