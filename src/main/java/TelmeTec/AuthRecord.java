package TelmeTec;

/**
 * A row of string values read from a table, kept with the value store it was read for.
 */
class AuthRecord extends AuthContext
{

	final ValueStore store;

	AuthRecord(ValueStore store)
	{
		this.store = store;
	}

}
