package TelmeTec;

/**
 * A Reference of an XML signature: the URI ("" the document, "#id" an element, else external),
 * digest algorithm and value, and the transforms with their InclusiveNamespaces prefix lists
 * (comma separated, in step).
 */
public class SignatureReference
{
	private String uri = "", digestAlgorithm = "SHA1", digestValue = "", transforms = "", prefixLists = "", xmlElement = "";

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri.startsWith("#") ? uri.substring(1) : uri;
	}

	/** A URI naming something outside the document, such as "http://host/file.xml". */
	public boolean isExternalUri()
	{
		return uri.indexOf(':') >= 0 || uri.indexOf('/') >= 0;
	}

	public String getDigestAlgorithm()
	{
		return digestAlgorithm;
	}

	public void setDigestAlgorithm(String value)
	{
		digestAlgorithm = value;
	}

	public String getDigestValue()
	{
		return digestValue;
	}

	public void setDigestValue(String value)
	{
		digestValue = value;
	}

	public String getTransforms()
	{
		return transforms;
	}

	public void setTransforms(String value)
	{
		transforms = value;
	}

	public String getPrefixLists()
	{
		return prefixLists;
	}

	public void setPrefixLists(String value)
	{
		prefixLists = value;
	}

	/** The canonical form of the referenced data, set when it was digested. */
	public String getXmlElement()
	{
		return xmlElement;
	}

	public void setXmlElement(String value)
	{
		xmlElement = value;
	}
}
