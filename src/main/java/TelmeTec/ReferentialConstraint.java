package TelmeTec;

import java.util.Vector;

/**
 * The ReferentialConstraint of an Association: roles and property names paired by position.
 */
class ReferentialConstraint
{
	public String principalRole = "";
	public String dependentRole = "";
	public Vector principalProperties = new Vector();
	public Vector dependentProperties = new Vector();
}
