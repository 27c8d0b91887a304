package TelmeTec;

import java.util.Hashtable;

/**
 * Values stored by id, held in memory.
 */
class ValueStore
{

	private final Hashtable<String, AuthContext> values = new Hashtable<String, AuthContext>();

	public AuthContext get(String id) throws ServiceException
	{
		return values.get(id);
	}

	public void set(String id, AuthContext value) throws ServiceException
	{
		values.put(id, value);
	}

}
