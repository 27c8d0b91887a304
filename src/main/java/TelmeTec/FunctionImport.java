package TelmeTec;

import java.util.Vector;

/**
 * A FunctionImport of a $metadata document (MetadataParser); params holds FunctionParameter.
 */
class FunctionImport
{
	public String name = "";
	public String returnType = "";
	public String entitySet = "";
	public String entitySetPath = "";
	public boolean bindable = false;
	public boolean composable = false;
	public boolean sideEffecting = false;
	public String httpMethod = "";
	public Vector params = new Vector();
}
