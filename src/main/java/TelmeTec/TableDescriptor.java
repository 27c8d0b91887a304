package TelmeTec;

import java.util.Vector;

/**
 * Base of every parsed statement: the table it works on, the SQL text it was read from, and the
 * recursive-descent rules for names, expressions and conditions that the statement kinds share.
 */
public class TableDescriptor implements QueryNode, ParsedQuery, Cloneable
{
	protected String tableName;
	protected TableSource tableSource;
	/** The statement verb, such as "INSERT" or "USE". */
	protected String commandType;
	protected Connection2 connection;
	protected String text;
	protected TableRefs<Field> parameters = new TableRefs<Field>();
	protected boolean cacheTime;
	protected boolean identity;
	protected boolean rowVersion;

	public TableDescriptor(Connection2 connection)
	{
		this.connection = connection;
	}

	/** A statement with only a verb and an optional name, such as USE db or COMMIT. */
	public TableDescriptor(Session tokens, Connection2 connection) throws Exception
	{
		this(connection);
		this.commandType = tokens.next().value.toUpperCase();
		if (!tokens.isAtEnd())
		{
			this.tableName = tokens.name();
			this.tableSource = new TableSource(tableName);
		}
		tokens.expectEnd();
	}

	/** Shows every column of the statement to the visitor. */
	public void execute(StatementVisitor context) throws Exception
	{
		context.setSchemaMgr(this);
		for (Object c : getColumns())
			if (c instanceof Item)
				((Item) c).accept(context);
	}

	public void resolveColumns(StatementVisitor visitor) throws Exception
	{
		execute(visitor);
	}

	protected void copyFrom(TableDescriptor obj)
	{
		this.tableName = obj.tableName;
		this.tableSource = obj.tableSource == null ? null : (TableSource) obj.tableSource.clone();
		this.commandType = obj.commandType;
		this.connection = obj.connection;
		this.text = obj.text;
		this.parameters = obj.parameters;
		this.cacheTime = obj.cacheTime;
		this.identity = obj.identity;
		this.rowVersion = obj.rowVersion;
	}

	@Override
	public Object clone()
	{
		TableDescriptor d = new TableDescriptor(connection);
		d.copyFrom(this);
		return d;
	}

	public String getCommandType()
	{
		return commandType;
	}

	public TableRefs getColumns()
	{
		return new TableRefs();
	}

	/** The column names given for the target table; none by default. */
	public Vector getColumns(String target)
	{
		return new Vector();
	}

	public TableSource getTable()
	{
		return tableSource;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getName()
	{
		return tableName;
	}

	@Override
	public TableSource getTableSource()
	{
		return getTable();
	}

	/** The source whose alias or name is the given one; the statement's table when none matches by alias. */
	public TableSource getTableSource(String name)
	{
		return tableSource != null && tableSource.matches(name) ? tableSource : null;
	}

	public String getDialect()
	{
		return connection == null ? null : connection.getDialect();
	}

	/** The SQL text: as parsed, else as the default dialect writes it. */
	public String getText()
	{
		return text != null ? text : Query.getDefault().toSql(this);
	}

	/** The @name and ? markers of the statement, in order. */
	public TableRefs<Field> getParameterFields()
	{
		return parameters;
	}

	/** The query an INSERT ... SELECT reads its rows from; null for the others. */
	public GraphQuery getQuery()
	{
		return null;
	}

	/** The statement a CACHE statement reads from; null for the others. */
	public TableDescriptor getSourceTable()
	{
		return null;
	}

	/** The names of the selected columns. */
	public String[] getSelectList()
	{
		return new String[0];
	}

	public boolean isCacheTime()
	{
		return cacheTime;
	}

	public boolean isIdentity()
	{
		return identity;
	}

	public boolean isRowVersion()
	{
		return rowVersion;
	}

	// ------------------------------------------------------------------ shared grammar

	private static final String[] RESERVED = { "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "LIMIT", "OFFSET", "UNION",
			"JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "NATURAL", "OUTER", "ON", "USING", "AS", "AND", "OR", "NOT",
			"SELECT", "SET", "VALUES", "INTO", "FOR", "IS", "IN", "LIKE", "BETWEEN", "ESCAPE", "ASC", "DESC", "NULLS",
			"COLLATE", "WHEN", "THEN", "ELSE", "END", "FETCH", "ROWS", "ROW", "ONLY" };

	/** True for a word that ends an expression and can't be an alias. */
	protected static boolean isReserved(Token t)
	{
		if (t.type != Token.WORD)
			return t.type != Token.NAME;
		for (String r : RESERVED)
			if (t.value.equalsIgnoreCase(r))
				return true;
		return false;
	}

	/** [AS] alias, or null. */
	protected static String parseAlias(Session s) throws DriverException
	{
		if (s.accept("AS"))
			return s.peek().type == Token.STRING ? s.next().value : s.name();
		Token t = s.peek();
		return !isReserved(t) ? s.next().value : null;
	}

	/** [catalog.][schema.]name as a table source without alias. */
	protected static TableSource readTableName(Session s) throws DriverException
	{
		String[] parts = new String[3];
		int n = 0;
		parts[n++] = s.name();
		while (s.peek().equals(".") && n < 3)
		{
			s.next();
			parts[n++] = s.name();
		}
		if (n == 1)
			return new TableSource(parts[0]);
		if (n == 2)
			return new TableSource(null, parts[0], parts[1], null);
		return new TableSource(parts[0], parts[1], parts[2], null);
	}

	protected static Condition parseCondition(Session s) throws DriverException
	{
		Item i = parseOr(s);
		// TRUE or FALSE on its own is a condition; compared to a column it is a value
		if (i instanceof Field && ((Field) i).getType() == java.sql.Types.BOOLEAN)
			return new ConstantCondition(i.getValue().asBoolean(false));
		if (!(i instanceof Condition))
			throw s.error(Messages2.format("Expected a condition near [{0}].", s.peek().shown()));
		return (Condition) i;
	}

	protected static Item parseOr(Session s) throws DriverException
	{
		Item left = parseAnd(s);
		while (s.accept("OR"))
			left = new LogicalCondition(left, LogicalOperator.Or, parseAnd(s));
		return left;
	}

	private static Item parseAnd(Session s) throws DriverException
	{
		Item left = parseNot(s);
		while (s.accept("AND"))
			left = new LogicalCondition(left, LogicalOperator.And, parseNot(s));
		return left;
	}

	private static Item parseNot(Session s) throws DriverException
	{
		if (s.accept("NOT"))
			return new NotCondition(parseNot(s));
		return parsePredicate(s);
	}

	private static Item parsePredicate(Session s) throws DriverException
	{
		if (s.accept("EXISTS"))
			return new Comparison(null, ComparisonOperator.EXISTS, parseSubQuery(s));
		Item left = parseExpression(s);
		Token t = s.peek();
		ComparisonOperator op = t.type == Token.SYMBOL ? ComparisonOperator.fromSymbol(t.value) : null;
		if (op != null)
		{
			s.next();
			return new Comparison(left, op, parseExpression(s));
		}
		if (s.accept("IS"))
		{
			boolean not = s.accept("NOT");
			s.expect("NULL");
			return new Comparison(left, not ? ComparisonOperator.IS_NOT : ComparisonOperator.IS, new ParameterNode(Result.empty()));
		}
		boolean not = false;
		if (t.equals("NOT") && (s.peek(1).equals("LIKE") || s.peek(1).equals("IN") || s.peek(1).equals("BETWEEN")))
		{
			s.next();
			not = true;
		}
		Condition c = null;
		if (s.accept("LIKE"))
		{
			Item pattern = parseExpression(s);
			String escape = s.accept("ESCAPE") ? s.next().value : null;
			c = new Comparison(left, ComparisonOperator.LIKE, null, pattern, escape);
		}
		else if (s.accept("IN"))
		{
			if (s.peek(1).equals("SELECT"))
				c = new Comparison(left, ComparisonOperator.IN, parseSubQuery(s));
			else
			{
				s.expect("(");
				c = new Comparison(left, ComparisonOperator.IN, new Comparison.Values(parseList(s)));
				s.expect(")");
			}
		}
		else if (s.accept("BETWEEN"))
		{
			Item a = parseExpression(s);
			s.expect("AND");
			c = new ColumnPredicate(left, a, parseExpression(s), "BETWEEN");
			return not ? new ColumnPredicate(left, a, ((ColumnPredicate) c).getSecondOperand(), "NOT BETWEEN") : c;
		}
		if (c != null)
			return not ? new NotCondition(c) : c;
		return left;
	}

	protected static TableRefs<Item> parseList(Session s) throws DriverException
	{
		TableRefs<Item> list = new TableRefs<Item>();
		do
			list.add(parseExpression(s));
		while (s.accept(","));
		return list;
	}

	protected static SubQuery parseSubQuery(Session s) throws DriverException
	{
		s.expect("(");
		SelectStatement q = new SelectStatement(s, null, true);
		s.expect(")");
		return new SubQuery(q);
	}

	protected static Item parseExpression(Session s) throws DriverException
	{
		Item left = parseTerm(s);
		while (true)
		{
			OperatorType op = s.accept("+") ? OperatorType.PLUS : s.accept("-") ? OperatorType.MINUS : s.accept("||") ? OperatorType.CONCAT : null;
			if (op == null)
				return left;
			left = new ExprNode(op, left, parseTerm(s));
		}
	}

	private static Item parseTerm(Session s) throws DriverException
	{
		Item left = parseUnary(s);
		while (true)
		{
			OperatorType op = s.accept("*") ? OperatorType.MULTIPLY : s.accept("/") ? OperatorType.DIVIDE : s.accept("%") ? OperatorType.MODULO : null;
			if (op == null)
				return left;
			left = new ExprNode(op, left, parseUnary(s));
		}
	}

	private static Item parseUnary(Session s) throws DriverException
	{
		if (s.accept("-"))
		{
			Item i = parseUnary(s);
			if (i instanceof Field && !((Field) i).isParameter() && i.getValue().getType() == Type.NUMBER)
				return new ParameterNode(new Result(Type.NUMBER, "-" + i.getValue()));
			return new ExprNode(OperatorType.MINUS, null, i);
		}
		s.accept("+");
		return parsePrimary(s);
	}

	private static Item parsePrimary(Session s) throws DriverException
	{
		Token t = s.peek();
		switch (t.type)
		{
		case Token.NUMBER:
			s.next();
			return new ParameterNode(new Result(Type.NUMBER, t.value));
		case Token.STRING:
			s.next();
			return new ParameterNode(new Result(Type.STRING, t.value));
		case Token.VARIABLE:
			s.next();
			ParameterNode p = new ParameterNode(t.value, java.sql.Types.VARCHAR, s.parameters.size(), null);
			s.parameters.add(p);
			return p;
		case Token.SYSTEM_VARIABLE:
			s.next();
			return new ParameterNode(t.value, java.sql.Types.VARCHAR, -1, null);
		default:
			break;
		}
		if (t.equals("("))
		{
			if (s.peek(1).equals("SELECT"))
				return parseSubQuery(s);
			s.next();
			Item i = parseOr(s);
			s.expect(")");
			return i;
		}
		// [*] is the star too: the table commands write it
		if (t.equals("*") || (t.type == Token.NAME && t.value.equals("*")))
		{
			s.next();
			return new WildcardColumn(null);
		}
		if (t.equals("NULL"))
		{
			s.next();
			return new ParameterNode(Result.empty());
		}
		if (t.equals("TRUE") || t.equals("FALSE"))
		{
			s.next();
			return new ParameterNode(new Result(Type.BOOLEAN, t.equals("TRUE")));
		}
		if (!t.isName() || (t.type == Token.WORD && isReserved(t) && !s.peek(1).equals("(")))
			throw s.error(Messages2.format("Syntax error near [{0}].", t.shown()));
		String name = s.next().value;
		if (t.type == Token.WORD && s.peek().equals("("))
		{
			s.next();
			TableRefs<Item> args = new TableRefs<Item>();
			if (!s.peek().equals(")"))
				args = parseList(s);
			s.expect(")");
			return new MetadataColumn(name.toUpperCase(), null, args);
		}
		java.util.List<String> parts = new java.util.ArrayList<String>();
		parts.add(name);
		while (s.accept("."))
		{
			if (s.accept("*"))
				return new WildcardColumn(tableOf(parts, parts.size()));
			parts.add(s.name());
		}
		int n = parts.size();
		return n == 1 ? new TableColumn(null, name) : new SourceColumn(tableOf(parts, n - 1), parts.get(n - 1), null);
	}

	private static TableSource tableOf(java.util.List<String> parts, int n)
	{
		if (n == 1)
			return new TableSource(parts.get(0));
		if (n == 2)
			return new TableSource(null, parts.get(0), parts.get(1), null);
		return new TableSource(parts.get(n - 3), parts.get(n - 2), parts.get(n - 1), null);
	}
}
