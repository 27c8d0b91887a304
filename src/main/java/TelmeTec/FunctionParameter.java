package TelmeTec;

/**
 * A Parameter of a FunctionImport (MetadataParser).
 */
class FunctionParameter
{
	public int maxLength = 0;
	public boolean nullable = true;
	public int precision = 0;
	public int scale = 0;
	public int srid = 0;
	public String mode = "";
	public String name = "";
}
