package TelmeTec;

/** DELETE FROM table [WHERE condition], and GETDELETED FROM table [WHERE condition]. */
public class DeleteCommand extends TableDescriptor
{
	private Condition where;

	public DeleteCommand(Session s, Connection2 connection) throws Exception
	{
		super(connection);
		this.commandType = s.next().value.toUpperCase();
		this.parameters = s.parameters;
		s.accept("FROM");
		tableSource = readTableName(s);
		tableName = tableSource.getName();
		if (s.accept("WHERE"))
			where = parseCondition(s);
		s.expectEnd();
	}

	public Condition getWhere()
	{
		return where;
	}

	/** True for GETDELETED. */
	public boolean isGetDeleted()
	{
		return "GETDELETED".equals(commandType);
	}
}
