package TelmeTec;

import java.util.Hashtable;

/**
 * An EnumType of a $metadata document (MetadataParser): member name to value.
 */
class EnumType
{
	public String name = "";
	public String namespace = "";
	public boolean isFlags = false;
	public String underlyingType = "";
	public Hashtable members = new Hashtable();
}
