package TelmeTec;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Walks a loaded XML document by paths such as "/Signature/SignedInfo/[2]/DigestValue": each step
 * is the local name of a child element (any case unless strict) or "[n]", the n-th child element.
 */
class XmlNavigator
{
	private Document document;
	private Element current;
	private boolean strict;

	public XmlNavigator(Object sink, Object lock)
	{
	}

	public void setStrict(boolean value)
	{
		strict = value;
	}

	public void load(String xml)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			current = document.getDocumentElement();
		}
		catch (Exception e)
		{
			throw new CertException(e, 601, "Cannot parse the XML: " + CertException.describe(e));
		}
	}

	private Element find(String path)
	{
		Element node = null;
		String[] steps = path.split("/");
		for (int i = 0; i < steps.length; i++)
		{
			if (steps[i].length() == 0)
				continue;
			if (node == null)
			{
				node = document.getDocumentElement();
				if (!nameMatches(node, steps[i]))
					return null;
				continue;
			}
			Vector children = childElements(node);
			Element next = null;
			if (steps[i].startsWith("["))
			{
				int index = Integer.parseInt(steps[i].substring(1, steps[i].length() - 1)) - 1;
				if (index >= 0 && index < children.size())
					next = (Element) children.get(index);
			}
			for (int j = 0; next == null && j < children.size(); j++)
				if (nameMatches((Element) children.get(j), steps[i]))
					next = (Element) children.get(j);
			if (next == null)
				return null;
			node = next;
		}
		return node;
	}

	private boolean nameMatches(Element element, String name)
	{
		String local = element.getLocalName() != null ? element.getLocalName() : element.getTagName();
		return strict ? local.equals(name) : local.equalsIgnoreCase(name);
	}

	private static Vector childElements(Element element)
	{
		Vector children = new Vector();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				children.add(n);
		return children;
	}

	public boolean hasNode(String path)
	{
		return document != null && find(path) != null;
	}

	public void moveTo(String path)
	{
		Element node = find(path);
		if (node == null)
			throw new CertException(601, "XML node \"" + path + "\" not found.");
		current = node;
	}

	public int childCount()
	{
		return childElements(current).size();
	}

	/** The child elements of the current node as XmlNodes. */
	public Vector children()
	{
		Vector nodes = new Vector();
		Vector children = childElements(current);
		for (int i = 0; i < children.size(); i++)
			nodes.add(new XmlNode((Element) children.get(i)));
		return nodes;
	}

	/** The attribute of the current node with the local name (any case), or "". */
	public String getAttribute(String name)
	{
		for (int i = 0; i < current.getAttributes().getLength(); i++)
		{
			Node a = current.getAttributes().item(i);
			String local = a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
			if (local.equalsIgnoreCase(name))
				return a.getNodeValue();
		}
		return "";
	}

	public String getText()
	{
		return current.getTextContent();
	}

	/** The current node as XML text. */
	public String getXml()
	{
		return serialize(current);
	}

	static String serialize(Node node)
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		}
		catch (Exception e)
		{
			throw new CertException(e, 601, "Cannot write the XML: " + CertException.describe(e));
		}
	}
}
