package TelmeTec;

/**
 * The V4 ReturnType element of a FunctionImport (MetadataParser).
 */
class ReturnTypeInfo
{
	public String entitySet = "";
	public String entitySetPath = "";
	public String type = "";
}
