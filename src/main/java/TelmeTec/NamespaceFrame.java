package TelmeTec;

/**
 * The namespace declarations ("xmlns" or "xmlns:p") that exclusive canonicalization writes on the
 * element seen at a depth (document order number) of the first pass.
 */
class NamespaceFrame
{
	private StringArray prefixes = new StringArray();
	private NamespaceScope scope;
	private int depth;

	public void addPrefix(String prefix)
	{
		if (prefixes.indexOf(prefix) < 0)
			prefixes.add(prefix);
	}

	public boolean hasPrefix(String prefix)
	{
		return prefixes.indexOf(prefix) >= 0;
	}

	public void removePrefix(String prefix)
	{
		StringArray kept = new StringArray();
		for (int i = 0; i < prefixes.size(); i++)
			if (!prefixes.get(i).equals(prefix))
				kept.add(prefixes.get(i));
		prefixes = kept;
	}

	/** The URI that the frame's element itself declares for the prefix, or "". */
	public void lookupPrefix(String prefix, TextBuffer2 uri)
	{
		uri.clear();
		if (scope != null)
			scope.lookupNamespace(prefix, uri);
	}

	/** Replaces the content of names with the prefixes of the frame. */
	public void getPrefixes(StringArray names)
	{
		names.clear();
		for (int i = 0; i < prefixes.size(); i++)
			names.add(prefixes.get(i));
	}

	public int getPrefixCount()
	{
		return prefixes.size();
	}

	public int getDepth()
	{
		return depth;
	}

	public void setDepth(int value)
	{
		depth = value;
	}

	public void setScope(NamespaceScope scope)
	{
		this.scope = scope;
	}
}
