package TelmeTec;

/** CREATE USER ..., DROP USER ... and GRANT ...; only the command name is kept. */
public class AccountStatement extends TableDescriptor
{
	private final String commandName;

	public AccountStatement(Session s, Connection2 connection) throws Exception
	{
		super(connection);
		Token verb = s.next();
		commandName = verb.equals("GRANT") ? "GRANT" : verb.value.toUpperCase() + " " + s.expect("USER").value.toUpperCase();
		this.commandType = commandName;
		while (!s.isAtEnd())
			s.next();
	}

	public String getCommandName()
	{
		return commandName;
	}
}
