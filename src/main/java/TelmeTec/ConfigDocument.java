package TelmeTec;

/**
 * A document read by XPath: the path of the selected element, and moving the selection (see
 * PropertyList).
 */
interface ConfigDocument {

	String getXPath();

	boolean tryXPath(String path);

	void setXPath(String path);
}
