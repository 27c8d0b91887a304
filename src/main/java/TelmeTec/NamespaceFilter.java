package TelmeTec;

/**
 * Selects elements for a NamespaceTracker. The filter text is a local name ("*" for any), which
 * may start with a namespace URI in braces and end with an attribute test:
 * "{http://www.w3.org/2000/09/xmldsig#}Signature", "SignedInfo", "*@Id=ref1".
 */
class NamespaceFilter
{
	private String value = "", uri, local = "*", attribute, attributeValue;

	public void parse(String filter)
	{
		value = filter.trim();
		String rest = value;
		if (rest.startsWith("{") && rest.indexOf('}') > 0)
		{
			uri = rest.substring(1, rest.indexOf('}'));
			rest = rest.substring(rest.indexOf('}') + 1);
		}
		int at = rest.indexOf('@');
		if (at >= 0)
		{
			int eq = rest.indexOf('=', at);
			attribute = rest.substring(at + 1, eq < 0 ? rest.length() : eq);
			attributeValue = eq < 0 ? null : rest.substring(eq + 1);
			rest = rest.substring(0, at);
		}
		if (rest.length() > 0)
			local = rest;
	}

	public String getValue()
	{
		return value;
	}

	/** Gives the element the namespace declarations in scope at its parent. */
	public void update(ElementState parent, ElementState element)
	{
		element.inherit(parent);
	}

	public boolean matches(ElementState element)
	{
		if (!local.equals("*") && !local.equals(element.getLocalName()))
			return false;
		if (uri != null)
		{
			TextBuffer ns = new TextBuffer();
			element.resolve(element.getName(), ns);
			if (!ns.equalsText(uri))
				return false;
		}
		if (attribute == null)
			return true;
		String v = element.getAttribute(attribute);
		return v != null && (attributeValue == null || v.equals(attributeValue));
	}
}
