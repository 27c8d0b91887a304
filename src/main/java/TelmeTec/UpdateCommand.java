package TelmeTec;

/** UPDATE table SET column = value, ... [WHERE condition]. */
public class UpdateCommand extends TableDescriptor
{
	private final TableRefs<ColumnAssignment> assignments = new TableRefs<ColumnAssignment>();
	private Condition where;

	public UpdateCommand(Session s, Connection2 connection) throws Exception
	{
		super(connection);
		this.commandType = s.next().value.toUpperCase();
		this.parameters = s.parameters;
		tableSource = readTableName(s);
		tableName = tableSource.getName();
		s.expect("SET");
		do
		{
			String column = s.name();
			while (s.accept("."))
				column = s.name();
			s.expect("=");
			assignments.add(new ColumnAssignment(column, parseExpression(s)));
		}
		while (s.accept(","));
		if (s.accept("WHERE"))
			where = parseCondition(s);
		s.expectEnd();
	}

	public TableRefs<ColumnAssignment> getAssignments()
	{
		return assignments;
	}

	public Condition getWhere()
	{
		return where;
	}

	@Override
	public TableRefs getColumns()
	{
		TableRefs<ColumnBase> list = new TableRefs<ColumnBase>();
		for (ColumnAssignment a : assignments)
			list.add(new TableColumn(tableSource, a.getName()));
		return list;
	}

	public String toSql()
	{
		return Query.getDefault().toSql(this);
	}
}
