package TelmeTec;

/**
 * SELECT [DISTINCT] [TOP n] items [FROM sources] [WHERE c] [GROUP BY items] [HAVING c]
 * [ORDER BY items] [LIMIT n [OFFSET m] | OFFSET m ROWS FETCH NEXT n ROWS ONLY] [FOR UPDATE].
 */
public class SelectStatement extends ColumnSource
{
	public SelectStatement(TableRefs<ColumnBase> columns, Condition having, Condition where, TableRefs<SortItem> orderBy,
			TableRefs<Item> groupBy, boolean forUpdate, TableRefs<TableSource> tables, TableRefs<Field> fields,
			boolean distinct, Item limit, Item offset, boolean withTies, String dialect)
	{
		super(null);
		this.columns = columns;
		this.having = having;
		this.where = where;
		this.orderBy = orderBy == null ? new TableRefs<SortItem>() : orderBy;
		this.groupBy = groupBy == null ? new TableRefs<Item>() : groupBy;
		this.forUpdate = forUpdate;
		this.tables = tables == null ? new TableRefs<TableSource>() : tables;
		this.parameters = fields == null ? new TableRefs<Field>() : fields;
		this.distinct = distinct;
		this.limit = limit;
		this.offset = offset;
		this.withTies = withTies;
		this.dialect = dialect;
	}

	public SelectStatement(TableRefs<ColumnBase> columns, Condition having, Condition where, TableRefs<SortItem> orderBy,
			TableRefs<Item> groupBy, boolean forUpdate, TableSource table, TableRefs<Field> fields,
			boolean distinct, Item limit, Item offset, boolean withTies, String dialect)
	{
		this(columns, having, where, orderBy, groupBy, forUpdate, single(table), fields, distinct, limit, offset, withTies, dialect);
	}

	private static TableRefs<TableSource> single(TableSource table)
	{
		TableRefs<TableSource> list = new TableRefs<TableSource>();
		if (table != null)
			list.add(table);
		return list;
	}

	public SelectStatement(Session tokens, Connection2 connection) throws DriverException
	{
		this(tokens, connection, false);
		tokens.expectEnd();
	}

	/** Parses a SELECT; a nested one stops before the closing parenthesis. */
	SelectStatement(Session s, Connection2 connection, boolean nested) throws DriverException
	{
		super(connection);
		this.commandType = "SELECT";
		this.parameters = s.parameters;
		s.expect("SELECT");
		if (s.accept("DISTINCT"))
			distinct = true;
		else
			s.accept("ALL");
		if (s.accept("TOP"))
		{
			limit = parseExpression(s);
			if (s.peek().equals("WITH") && s.peek(1).equals("TIES"))
			{
				s.next();
				s.next();
				withTies = true;
			}
		}
		do
			columns.add(toColumn(parseExpression(s), parseAlias(s)));
		while (s.accept(","));
		if (s.accept("INTO"))
			into = s.peek().type == Token.STRING ? new TableSource(s.next().value) : readTableName(s);
		if (s.accept("FROM"))
			do
				tables.add(parseJoinedSource(s));
			while (s.accept(","));
		if (s.accept("WHERE"))
			where = parseCondition(s);
		if (s.accept("GROUP"))
		{
			s.expect("BY");
			groupBy = parseList(s);
		}
		if (s.accept("HAVING"))
			having = parseCondition(s);
		if (s.accept("ORDER"))
		{
			s.expect("BY");
			do
			{
				Item e = parseExpression(s);
				String collation = s.accept("COLLATE") ? s.name() : null;
				SortOrder dir = s.accept("DESC") ? SortOrder.Desc : (s.accept("ASC") ? SortOrder.Asc : SortOrder.Asc);
				String nulls = null;
				if (s.accept("NULLS"))
					nulls = s.accept("FIRST") ? "FIRST" : s.expect("LAST").value.toUpperCase();
				orderBy.add(new SortItem(e, dir, nulls, collation));
			}
			while (s.accept(","));
		}
		if (s.accept("LIMIT"))
		{
			limit = parseExpression(s);
			if (s.accept(","))
			{
				offset = limit;
				limit = parseExpression(s);
			}
			else if (s.accept("OFFSET"))
				offset = parseExpression(s);
		}
		else if (s.accept("OFFSET"))
		{
			offset = parseExpression(s);
			if (!s.accept("ROWS"))
				s.accept("ROW");
			if (s.accept("FETCH"))
			{
				if (!s.accept("FIRST"))
					s.expect("NEXT");
				limit = parseExpression(s);
				if (!s.accept("ROWS"))
					s.expect("ROW");
				if (s.accept("WITH"))
				{
					s.expect("TIES");
					withTies = true;
				}
				else
					s.expect("ONLY");
			}
		}
		if (s.accept("FOR"))
		{
			s.expect("UPDATE");
			forUpdate = true;
		}
	}

	/** The select-list column for a parsed expression. */
	private static ColumnBase toColumn(Item e, String alias)
	{
		ColumnBase c;
		if (e instanceof ColumnBase)
			c = (ColumnBase) e;
		else if (e instanceof Field)
			c = new ConstantColumn(alias, (Field) e);
		else if (e instanceof ExprNode)
			c = new OperationColumn(alias, (ExprNode) e);
		else if (e instanceof SubQuery)
			c = new SubQueryColumn(alias, (SubQuery) e);
		else
			c = new ExpressionColumn(alias, e);
		if (alias == null && c instanceof MetadataColumn)
			alias = c.toString(); // a function column is known by its text, as MySQL labels it
		if (alias != null)
			c.setAlias(alias);
		return c;
	}

	private static TableSource parseJoinedSource(Session s) throws DriverException
	{
		TableSource first = parsePrimarySource(s);
		TableSource cur = first;
		while (true)
		{
			JoinType jt;
			if (s.accept("CROSS"))
				jt = JoinType.CROSS;
			else if (s.accept("NATURAL"))
				jt = JoinType.NATURAL;
			else if (s.accept("INNER") || s.peek().equals("JOIN"))
				jt = JoinType.INNER;
			else if (s.accept("LEFT"))
				jt = JoinType.LEFT;
			else if (s.accept("RIGHT"))
				jt = JoinType.RIGHT;
			else if (s.accept("FULL"))
				jt = JoinType.FULL;
			else
				return first;
			s.accept("OUTER");
			s.expect("JOIN");
			TableSource next = parsePrimarySource(s);
			Condition on = null;
			TableRefs<String> using = null;
			if (s.accept("ON"))
				on = parseCondition(s);
			else if (s.accept("USING"))
			{
				s.expect("(");
				using = new TableRefs<String>();
				do
					using.add(s.name());
				while (s.accept(","));
				s.expect(")");
			}
			cur.setJoin(new TableRef(jt, next, on, using, null));
			cur = next;
		}
	}

	private static TableSource parsePrimarySource(Session s) throws DriverException
	{
		if (s.peek().equals("("))
		{
			if (s.peek(1).equals("SELECT"))
			{
				// A derived table is named NESTED_QUERY until the normalizer gives it its inner table's name.
				SubQuery q = parseSubQuery(s);
				return new TableSource(q.getQuery(), "NESTED_QUERY", parseAlias(s));
			}
			s.next();
			TableSource nested = parseJoinedSource(s);
			s.expect(")");
			return new TableSource(parseAlias(s), nested);
		}
		TableSource t = readTableName(s);
		if (s.peek().equals("(") && t.getSchema() == null)
		{
			s.next();
			TableRefs<Item> args = s.peek().equals(")") ? new TableRefs<Item>() : parseList(s);
			s.expect(")");
			return new TableSource(null, null, t.getName(), parseAlias(s), null, null, null, new MetadataColumn(t.getName(), null, args));
		}
		return new TableSource(t.getCatalog(), t.getSchema(), t.getName(), parseAlias(s));
	}

	@Override
	public Object clone()
	{
		SelectStatement c = new SelectStatement(null, null, null, null, null, false, (TableRefs<TableSource>) null, null, false, null, null, false, null);
		c.copyFrom(this);
		return c;
	}
}
