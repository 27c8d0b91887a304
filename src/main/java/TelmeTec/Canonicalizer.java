package TelmeTec;

import java.nio.charset.StandardCharsets;

/**
 * Canonicalizes XML: a CanonicalXmlWriter fed by the EventWriter engine, restricted by a
 * NamespaceTracker to the elements named by configure. The result is the UTF-8 bytes of the
 * canonical form, one char a byte.
 */
class Canonicalizer
{
	private CanonicalXmlWriter writer = new CanonicalXmlWriter(null, new Object());
	private Object context;
	private String result = "";

	public void setContext(Object context)
	{
		this.context = context;
	}

	/**
	 * @param method canonicalization name (C14N, C14N_COMMENTS, EXC_C14N, EXC_C14N_COMMENTS)
	 * @param element filter of the elements to canonicalize (see NamespaceFilter), empty for all
	 * @param namespaceSettings Boolean: whether whitespace-only text is written
	 * @param outputSettings Boolean: whether line endings are normalized
	 * @param prefixList InclusiveNamespaces prefix list of exclusive canonicalization
	 */
	public void configure(String method, String element, Object namespaceSettings, Object outputSettings, String prefixList)
	{
		writer.setMode(writer.parseCanonicalization(method));
		writer.setEmitCharacters(!Boolean.FALSE.equals(namespaceSettings));
		writer.setNormalizeNewlines(!Boolean.FALSE.equals(outputSettings));
		writer.writeTag(prefixList);
		if (element == null || element.length() == 0)
			writer.setFilter(null);
		else
		{
			NamespaceTracker tracker = new NamespaceTracker(null, writer);
			tracker.setFilterList(element);
			writer.setFilter(tracker);
		}
	}

	/** Canonicalizes xml (a file name when isXml is false). */
	public void process(String xml, boolean isXml)
	{
		if (!isXml)
		{
			writer.setInputFileName(xml);
			TextBuffer2 text = new TextBuffer2();
			writer.readInput(text);
			xml = text.getText();
		}
		writer.parse(xml);
		result = new String(writer.getSavedOutput().getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
	}

	public String getResult()
	{
		return result;
	}
}
