package TelmeTec;

import java.util.Hashtable;

/**
 * Descriptive data and properties of a connection.
 */
class ConnectionInfo
{

	/**
	 * Every field is public and defaults to empty or disabled.
	 */
	public String description = "";
	public String version = "";
	public boolean enabled = false;
	public Hashtable properties = new Hashtable();

}
