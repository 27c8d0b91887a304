package TelmeTec;

import java.util.Vector;

/**
 * An EntityType of a $metadata document (MetadataParser).
 */
class EntityType
{
	public String name = "";
	public String namespace = "";
	public String baseType = "";
	public Vector keys = new Vector();
	public Vector properties = new Vector();
	public Vector<NavigationProperty> navigationProperties = new Vector<NavigationProperty>();
}
