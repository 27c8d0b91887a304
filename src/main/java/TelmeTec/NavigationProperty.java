package TelmeTec;

import java.util.Vector;

/**
 * A NavigationProperty of an EntityType (MetadataParser); V4 constraints hold Property in type and
 * ReferencedProperty in value.
 */
class NavigationProperty
{
	public String name = "";
	public String type = "";
	public String nullable = "";
	public String partner = "";
	public boolean containsTarget = false;
	public String toRole = "";
	public String fromRole = "";
	public String relationship = "";
	public Vector<TextBundle> constraints = new Vector<TextBundle>();
}
