package TelmeTec;

/**
 * A Property of an EntityType or ComplexType (MetadataParser).
 */
class Property
{
	public String name = "";
	public String type = "";
	public String nullable = "";
	public String unicode = "";
	public String maxLength = "";
	public String required = "";
	public String otherAttrNames = "";
	public String otherAttrValues = "";
	public boolean collection = false;
}
