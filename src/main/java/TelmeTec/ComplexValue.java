package TelmeTec;

import java.util.Hashtable;

/**
 * A complex property value of a request body: member name to PropertyValue (ODataService).
 */
class ComplexValue
{
	public String name = "";
	public String typeName = "";
	public Hashtable members = new Hashtable();
}
