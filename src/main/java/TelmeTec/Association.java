package TelmeTec;

import java.util.Vector;

/**
 * An OData 2/3 Association (MetadataParser).
 */
class Association
{
	public String name = "";
	public Vector ends = new Vector();
	public ReferentialConstraint referentialConstraint = new ReferentialConstraint();
}
