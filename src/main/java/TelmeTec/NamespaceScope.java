package TelmeTec;

import java.util.Vector;

/**
 * An open element of the EventWriter engine: its name, namespace declarations ("xmlns" or
 * "xmlns:p") and other attributes. A boundary is the first element of a selected subtree.
 */
class NamespaceScope
{
	private String name;
	private Vector namespaceNames = new Vector(), namespaceUris = new Vector();
	private Vector attributeNames = new Vector(), attributeValues = new Vector();
	private int depth;
	private boolean boundary, forwarded;

	public NamespaceScope(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void getNamespaceNames(StringArray names)
	{
		for (int i = 0; i < namespaceNames.size(); i++)
			names.add((String) namespaceNames.get(i));
	}

	public void getAttributeNames(StringArray names)
	{
		for (int i = 0; i < attributeNames.size(); i++)
			names.add((String) attributeNames.get(i));
	}

	public boolean lookupNamespace(String name, TextBuffer2 uri)
	{
		int i = namespaceNames.indexOf(name);
		if (i < 0)
			return false;
		uri.setText((String) namespaceUris.get(i));
		return true;
	}

	public void setNamespace(String name, String uri)
	{
		int i = namespaceNames.indexOf(name);
		if (i >= 0)
			namespaceUris.set(i, uri);
		else
		{
			namespaceNames.add(name);
			namespaceUris.add(uri);
		}
	}

	public void addAttribute(String name, String value)
	{
		attributeNames.add(name);
		attributeValues.add(value);
	}

	public String getAttribute(String name)
	{
		int i = attributeNames.indexOf(name);
		return i < 0 ? null : (String) attributeValues.get(i);
	}

	public boolean isBoundary()
	{
		return boundary;
	}

	public void setBoundary(boolean value)
	{
		boundary = value;
	}

	public boolean isForwarded()
	{
		return forwarded;
	}

	public void setForwarded(boolean value)
	{
		forwarded = value;
	}

	public int getDepth()
	{
		return depth;
	}

	public void setDepth(int value)
	{
		depth = value;
	}
}
