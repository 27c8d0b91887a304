package TelmeTec;

/**
 * An End of an Association: value is the Multiplicity, kind the Role, name the Type.
 */
class AssociationEnd
{
	public String value = "";
	public String kind = "";
	public String name = "";
}
