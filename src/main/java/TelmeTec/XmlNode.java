package TelmeTec;

import org.w3c.dom.Element;

/** An element found by an XmlNavigator. */
class XmlNode
{
	private Element element;

	public XmlNode(Element element)
	{
		this.element = element;
	}

	/** The qualified name. */
	public String getName()
	{
		return element.getTagName();
	}

	public String getText()
	{
		return element.getTextContent();
	}
}
