package TelmeTec;

/** A parsed statement with its SQL text: the GraphQuery that parse, of and prepare return. */
public class SqlText extends GraphQuery
{
	public SqlText(String text, TableDescriptor statement, StatementType type)
	{
		super(text, statement, type);
	}

	public static SqlText of(String sql) throws DriverException
	{
		return (SqlText) GraphQuery.parse(sql);
	}

	/** The statement set on the writer, with the text that writer gives it. */
	public static SqlText of(Query writer)
	{
		return new SqlText(writer.toSql(), writer.getStatement(), GraphQuery.of(writer.getStatement()).getStatementType());
	}

	public static SqlText of(TableDescriptor statement)
	{
		return (SqlText) GraphQuery.of(statement);
	}
}
