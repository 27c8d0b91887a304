package TelmeTec;

/**
 * INSERT | UPSERT | REPLACE INTO table [(columns)] VALUES (values)[, (values)...] | SELECT ...
 */
public class InsertBase extends TableDescriptor
{
	protected TableRefs<String> columnNames = new TableRefs<String>();
	protected TableRefs<TableRefs<Item>> rows = new TableRefs<TableRefs<Item>>();
	protected SelectStatement query;
	protected String verb = "INSERT";

	public InsertBase(Connection2 connection)
	{
		super(connection);
	}

	public InsertBase(Session s, Connection2 connection) throws Exception
	{
		super(connection);
		this.verb = s.next().value.toUpperCase();
		this.parameters = s.parameters;
		s.accept("INTO");
		tableSource = readTableName(s);
		tableName = tableSource.getName();
		if (s.peek().equals("(") && !s.peek(1).equals("SELECT"))
		{
			s.next();
			do
				columnNames.add(s.name());
			while (s.accept(","));
			s.expect(")");
		}
		if (s.accept("VALUES"))
			do
			{
				s.expect("(");
				rows.add(parseList(s));
				s.expect(")");
			}
			while (s.accept(","));
		else
		{
			boolean paren = s.accept("(");
			query = new SelectStatement(s, connection, true);
			if (paren)
				s.expect(")");
		}
		s.expectEnd();
	}

	/** INSERT, UPSERT or REPLACE. */
	public String getVerb()
	{
		return verb;
	}

	public TableRefs<String> getColumnNames()
	{
		return columnNames;
	}

	public TableRefs<TableRefs<Item>> getRows()
	{
		return rows;
	}

	public SelectStatement getSelect()
	{
		return query;
	}

	@Override
	public GraphQuery getQuery()
	{
		return query == null ? null : GraphQuery.of(query);
	}

	/** The columns with the values of the first row. */
	public TableRefs<ColumnAssignment> getValues()
	{
		TableRefs<ColumnAssignment> list = new TableRefs<ColumnAssignment>();
		for (int i = 0; rows.size() > 0 && i < columnNames.size() && i < rows.get(0).size(); i++)
			list.add(new ColumnAssignment(columnNames.get(i), rows.get(0).get(i)));
		return list;
	}

	@Override
	public TableRefs getColumns()
	{
		TableRefs<ColumnBase> list = new TableRefs<ColumnBase>();
		for (String n : columnNames)
			list.add(new TableColumn(tableSource, n));
		return list;
	}

	@Override
	protected void copyFrom(TableDescriptor obj)
	{
		super.copyFrom(obj);
		InsertBase i = (InsertBase) obj;
		columnNames = new TableRefs<String>(i.columnNames);
		rows = new TableRefs<TableRefs<Item>>(i.rows);
		query = i.query;
		verb = i.verb;
	}

	@Override
	public Object clone()
	{
		InsertBase c = new InsertBase(connection);
		c.copyFrom(this);
		return c;
	}
}
