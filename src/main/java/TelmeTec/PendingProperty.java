package TelmeTec;

/**
 * A property whose complex type was not yet read when the property was (MetadataParser).
 */
class PendingProperty
{
	public int entityTypeIndex = 0;
	public int propertyIndex = 0;
	public String typeName = "";
}
