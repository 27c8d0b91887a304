package TelmeTec;

import java.util.Vector;

/**
 * An open element seen by a NamespaceTracker: its name, the namespace declarations in scope
 * ("xmlns" or "xmlns:p" to URI, its own first, then those taken from its parent) and its other
 * attributes.
 */
class ElementState
{
	private String name = "";
	private Vector names = new Vector(), uris = new Vector();
	private Vector attributeNames = new Vector(), attributeValues = new Vector();
	private boolean matched;

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getLocalName()
	{
		return name.substring(name.indexOf(':') + 1);
	}

	public void declareNamespace(String name, String uri)
	{
		if (!names.contains(name))
		{
			names.add(name);
			uris.add(uri);
		}
	}

	public void addAttribute(String name, String value)
	{
		attributeNames.add(name);
		attributeValues.add(value);
	}

	/** The value of the attribute whose local name is name (any case), or null. */
	public String getAttribute(String name)
	{
		for (int i = 0; i < attributeNames.size(); i++)
		{
			String qname = (String) attributeNames.get(i);
			if (qname.substring(qname.indexOf(':') + 1).equalsIgnoreCase(name))
				return (String) attributeValues.get(i);
		}
		return null;
	}

	/** Takes over the declarations in scope at the parent that this element does not make. */
	public void inherit(ElementState parent)
	{
		for (int i = 0; parent != null && i < parent.names.size(); i++)
			declareNamespace((String) parent.names.get(i), (String) parent.uris.get(i));
	}

	/** Puts the namespace URI of the prefix of qname into uri. */
	public void resolve(String qname, TextBuffer uri)
	{
		int colon = qname.indexOf(':');
		findPrefix(colon < 0 ? "xmlns" : "xmlns:" + qname.substring(0, colon), uri);
	}

	/** Puts the URI declared by name ("xmlns" or "xmlns:p") into uri; false when there is none. */
	public boolean findPrefix(String name, TextBuffer uri)
	{
		int i = names.indexOf(name);
		if (i < 0)
			return false;
		uri.setValue((String) uris.get(i));
		return true;
	}

	/** Adds the declaration names of this element to list, each once when unique. */
	public void applyTo(StringList list, boolean unique)
	{
		for (int i = 0; i < names.size(); i++)
			if (!unique || !list.contains((String) names.get(i)))
				list.add((String) names.get(i));
	}

	public void setMatched(boolean value)
	{
		matched = value;
	}

	public boolean isMatched()
	{
		return matched;
	}
}
