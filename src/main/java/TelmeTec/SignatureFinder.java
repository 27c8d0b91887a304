package TelmeTec;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Finds the Signature elements of the input document of the context (an EventWriter). Each is
 * listed as XML text that declares the namespaces in scope at it, so it canonicalizes as it does
 * in place.
 */
class SignatureFinder
{
	private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

	private Object context;
	private ProgressReporter reporter;

	public void setContext(Object context)
	{
		this.context = context;
	}

	public void setReporter(ProgressReporter reporter)
	{
		this.reporter = reporter;
	}

	public void findAll(StringArray signatures)
	{
		signatures.clear();
		Document doc;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(((EventWriter) context).getInputData())));
		}
		catch (Exception e)
		{
			throw new CertException(e, 601, "Cannot parse the XML: " + CertException.describe(e));
		}
		NodeList found = doc.getElementsByTagNameNS(DSIG, "Signature");
		for (int i = 0; i < found.getLength(); i++)
		{
			Element signature = (Element) found.item(i);
			Element copy = (Element) signature.cloneNode(true);
			for (Node n = signature.getParentNode(); n instanceof Element; n = n.getParentNode())
			{
				NamedNodeMap attributes = n.getAttributes();
				for (int j = 0; j < attributes.getLength(); j++)
				{
					Attr a = (Attr) attributes.item(j);
					if (XMLNS.equals(a.getNamespaceURI()) && !copy.hasAttributeNS(XMLNS, a.getLocalName()))
						copy.setAttributeNS(XMLNS, a.getName(), a.getValue());
				}
			}
			signatures.add(XmlNavigator.serialize(copy));
			if (reporter != null)
				reporter.reportStep((i + 1) * 100 / found.getLength(), 0);
		}
	}
}
