package TelmeTec;

/** SHOW WARNINGS / SHOW ERRORS: answered with an empty result. */
public class EmptyResultStatement extends TableDescriptor
{
	public EmptyResultStatement(Session s, Connection2 connection) throws Exception
	{
		super(connection);
		this.commandType = s.expect("SHOW").value.toUpperCase();
		while (!s.isAtEnd())
			s.next();
	}
}
