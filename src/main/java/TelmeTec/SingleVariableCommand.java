package TelmeTec;

/**
 * SELECT @@[global.|session.]name[, @@...]: read back as the MySQL front end reads it, getName() gives the
 * first variable's scope (GLOBAL, SESSION or null) and getValue() the variable names joined by commas,
 * the first without its scope, the others with theirs.
 */
public class SingleVariableCommand extends TableDescriptor
{
	private final String scope;
	private final String variable;

	public SingleVariableCommand(String systemVariable, Connection2 connection)
	{
		super(connection);
		this.commandType = "SELECT";
		String n = systemVariable.startsWith("@@") ? systemVariable.substring(2).replace(",@@", ",") : systemVariable;
		int dot = n.split(",")[0].indexOf('.');
		this.scope = dot > 0 ? n.substring(0, dot).toUpperCase() : null;
		this.variable = dot > 0 ? n.substring(dot + 1) : n;
	}

	public String getName()
	{
		return scope;
	}

	public String getValue()
	{
		return variable;
	}
}
