package TelmeTec;

/** What a statement knows of the connection it was parsed for: the SQL dialect name. */
public class Connection2
{
	private final String dialect;

	public Connection2(String dialect)
	{
		this.dialect = dialect;
	}

	public String getDialect()
	{
		return dialect;
	}
}
