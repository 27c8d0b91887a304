package TelmeTec;

import java.util.Vector;

/**
 * A ComplexType of a $metadata document (MetadataParser).
 */
class ComplexType
{
	public String name = "";
	public String baseType = "";
	public String namespace = "";
	public Vector properties = new Vector();
}
