package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed SQL statement and its text. parse / of / prepare read the text with the
 * recursive-descent rules of the statement classes; a syntax error is a DriverException naming the
 * position in the text.
 */
public class GraphQuery
{
	private final String text;
	private final TableDescriptor statement;
	private final StatementType type;

	public GraphQuery(String text, TableDescriptor statement, StatementType type)
	{
		this.text = text;
		this.statement = statement;
		this.type = type;
	}

	public static GraphQuery parse(String sql) throws DriverException
	{
		if (sql == null || sql.trim().length() == 0)
			throw new DriverException("SqlParser", "The SQL statement is empty.");
		Session s = new Session(sql);
		TableDescriptor stmt;
		try
		{
			stmt = parseStatement(s, null);
		}
		catch (DriverException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new DriverException("SqlParser", e.getMessage());
		}
		stmt.text = sql;
		return new SqlText(sql, stmt, typeOf(stmt));
	}

	public static GraphQuery of(String sql) throws DriverException
	{
		return parse(sql);
	}

	public static GraphQuery of(TableDescriptor statement)
	{
		return new SqlText(null, statement, typeOf(statement));
	}

	/** Parses a statement that is only written out again, for another dialect or for the log. */
	public static GraphQuery prepare(String sql) throws DriverException
	{
		return parse(sql);
	}

	private static TableDescriptor parseStatement(Session s, Connection2 c) throws Exception
	{
		Token t = s.peek();
		if (t.equals("SELECT"))
		{
			SelectStatement select = new SelectStatement(s, c);
			String names = null;
			for (int i = 0; select.getTables().size() == 0 && i < select.getColumns().size(); i++)
			{
				Field f = select.getColumns().get(i) instanceof FieldColumn ? (Field) select.getColumns().get(i).getExpression() : null;
				if (f == null || f.getName() == null || !f.getName().startsWith("@@"))
					return select;
				names = names == null ? f.getName() : names + "," + f.getName();
			}
			return names == null ? select : new SingleVariableCommand(names, c);
		}
		if (t.equals("INSERT") || t.equals("UPSERT") || t.equals("REPLACE"))
			return new InsertCommand(s, c);
		if (t.equals("UPDATE"))
			return new UpdateCommand(s, c);
		if (t.equals("DELETE") || t.equals("GETDELETED"))
			return new DeleteCommand(s, c);
		if (t.equals("CREATE") && s.peek(1).equals("TABLE"))
			return new CreateTableStatement(s, c);
		if (((t.equals("CREATE") || t.equals("DROP")) && s.peek(1).equals("USER")) || t.equals("GRANT"))
			return new AccountStatement(s, c);
		if (t.equals("DESCRIBE") || t.equals("DESC"))
			return new CommandPacket(s, c);
		if (t.equals("SHOW"))
			return s.peek(1).equals("WARNINGS") || s.peek(1).equals("ERRORS") ? new EmptyResultStatement(s, c) : new CommandPacket(s, c);
		if (t.equals("SET"))
			return new SetVariables(s, c);
		if (t.equals("CALL"))
			return new ProcedureCall(s, c);
		if (t.equals("EXEC") || t.equals("EXECUTE"))
			return new StoredCall(s, c);
		if (t.equals("CACHE"))
			return new CacheStatement(s, c);
		if (t.equals("USE") || t.equals("BEGIN") || t.equals("COMMIT") || t.equals("ROLLBACK") || t.equals("START"))
			return new TableDescriptor(s, c);
		throw s.error(Messages2.format("Syntax error near [{0}].", t.shown()));
	}

	private static StatementType typeOf(TableDescriptor d)
	{
		if (d instanceof ColumnSource || d instanceof SingleVariableCommand)
			return StatementType.SELECT;
		if (d instanceof InsertBase)
			return StatementType.INSERT;
		if (d instanceof UpdateCommand)
			return StatementType.UPDATE;
		if (d instanceof DeleteCommand)
			return StatementType.DELETE;
		if (d instanceof ProcedureCall)
			return StatementType.CALL;
		if (d instanceof CreateTableStatement || d instanceof AccountStatement)
			return StatementType.CREATE;
		if (d instanceof CommandPacket || d instanceof EmptyResultStatement)
			return StatementType.SHOW;
		if (d instanceof SetVariables)
			return StatementType.SET;
		if (d instanceof CacheStatement)
			return StatementType.CACHE;
		return StatementType.OTHER;
	}

	public TableDescriptor getStatement()
	{
		return statement;
	}

	public TableDescriptor getTable()
	{
		return statement;
	}

	public TableDescriptor getSource()
	{
		return statement;
	}

	public ParsedQuery getParsedQuery()
	{
		return statement;
	}

	/** The table the statement writes to (the cache table of CACHE). */
	public TableSource getTarget()
	{
		return statement == null ? null : statement.getTable();
	}

	public StatementType getStatementType()
	{
		return type;
	}

	/** The SQL text: as given, else as the default dialect writes the statement. */
	public String getText()
	{
		return text != null ? text : Query.getDefault().toSql(statement);
	}

	public String getQueryText()
	{
		return getText();
	}

	public String getSql()
	{
		return getText();
	}

	public String getTableName()
	{
		return statement == null ? null : statement.getTableName();
	}

	/** False for INSERT, UPDATE, DELETE and GETDELETED. */
	public boolean isQuery()
	{
		return !(statement instanceof InsertBase || statement instanceof UpdateCommand || statement instanceof DeleteCommand);
	}

	public CommandType getCommandType()
	{
		TableDescriptor d = statement instanceof CacheStatement ? statement.getSourceTable() : statement;
		if (d instanceof InsertBase)
			return "INSERT".equals(((InsertBase) d).getVerb()) ? CommandType.INSERT : CommandType.UPSERT;
		if (d instanceof UpdateCommand)
			return CommandType.UPDATE;
		if (d instanceof DeleteCommand)
			return ((DeleteCommand) d).isGetDeleted() ? CommandType.GETDELETED : CommandType.DELETE;
		if (d instanceof ColumnSource || d instanceof SingleVariableCommand)
			return CommandType.SELECT;
		if (d instanceof ProcedureCall)
			return CommandType.CALL;
		return CommandType.OTHER;
	}

	/** The select the rows come from (the SELECT of CACHE ... SELECT); null for other statements. */
	public ColumnSource getFrom()
	{
		if (statement instanceof ColumnSource)
			return (ColumnSource) statement;
		if (statement instanceof CacheStatement)
			return ((CacheStatement) statement).getSelectStatement();
		return null;
	}

	/** The WHERE condition of a SELECT, UPDATE or DELETE, or null. */
	public Condition getCriteria()
	{
		if (getFrom() != null)
			return getFrom().getWhere();
		if (statement instanceof UpdateCommand)
			return ((UpdateCommand) statement).getWhere();
		return statement instanceof DeleteCommand ? ((DeleteCommand) statement).getWhere() : null;
	}

	public ColumnSource getModel()
	{
		return getFrom();
	}

	/** The WHERE of the select as a filter, or null. */
	public PatternFilter getWhere()
	{
		return getFrom() == null ? null : getFrom().getFilter();
	}

	/** The INTO target of SELECT ... INTO, its URL when it names one (csv://...), and its catalog. */
	public CommandInfo getInfo()
	{
		TableSource t = getFrom() == null ? null : getFrom().getInto();
		return t == null ? null : new CommandInfo(t, t.getUrl(), t.getCatalog());
	}

	public TableSource getFromClause()
	{
		return getFrom() == null ? null : getFrom().getTable();
	}

	public SelectStatement getSelect()
	{
		return getFrom() instanceof SelectStatement ? (SelectStatement) getFrom() : null;
	}

	public InsertBase getInsert()
	{
		return statement instanceof InsertBase ? (InsertBase) statement : null;
	}

	public UpdateCommand getUpdate()
	{
		return statement instanceof UpdateCommand ? (UpdateCommand) statement : null;
	}

	public DeleteCommand getDelete()
	{
		return statement instanceof DeleteCommand ? (DeleteCommand) statement : null;
	}

	public ProcedureCall getCall()
	{
		return statement instanceof ProcedureCall ? (ProcedureCall) statement : null;
	}

	public CreateTableStatement getColumnSchema()
	{
		return statement instanceof CreateTableStatement ? (CreateTableStatement) statement : null;
	}

	/** The parameter markers, or null when the statement has none. */
	public TableRefs<Field> getParameters()
	{
		return statement == null || statement.getParameterFields().isEmpty() ? null : statement.getParameterFields();
	}

	/** The ? markers in order, or null when there are none. */
	public List<Field> getPositionalMarkers()
	{
		return markers(true);
	}

	/** The @1, @2 ... markers in order, or null when there are none. */
	public List<Field> getOrdinalMarkers()
	{
		return markers(false);
	}

	private List<Field> markers(boolean positional)
	{
		List<Field> list = new ArrayList<Field>();
		for (Field f : statement == null ? new TableRefs<Field>() : statement.getParameterFields())
		{
			String n = f.getName();
			if (positional ? n.equals("?") : n.length() > 1 && n.substring(1).chars().allMatch(Character::isDigit))
				list.add(f);
		}
		return list.isEmpty() ? null : list;
	}

	/** The result columns of a query; null for the other statements. */
	public TableRefs<ColumnBase> getResults()
	{
		return getFrom() == null ? null : getFrom().getColumns();
	}

	@Override
	public String toString()
	{
		return getText();
	}
}
