package TelmeTec;

/**
 * Base of the XML signature state: text helpers, reading values through an XmlNavigator, and the
 * short names of the XML signature algorithm URIs. The constructor does not call reset.
 */
abstract class XmlSecurityBase
{
	/** InclusiveNamespaces prefix list of the canonicalization of SignedInfo. */
	public TextBuffer2 signaturePrefix = new TextBuffer2();

	private static final String[][] ALGORITHMS = {
		{ "C14N", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315" },
		{ "C14N_COMMENTS", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments" },
		{ "EXC_C14N", "http://www.w3.org/2001/10/xml-exc-c14n#" },
		{ "EXC_C14N_COMMENTS", "http://www.w3.org/2001/10/xml-exc-c14n#WithComments" },
		{ "C14N11", "http://www.w3.org/2006/12/xml-c14n11" },
		{ "C14N11_COMMENTS", "http://www.w3.org/2006/12/xml-c14n11#WithComments" },
		{ "ENVELOPED", "http://www.w3.org/2000/09/xmldsig#enveloped-signature" },
		{ "RSA-SHA1", "http://www.w3.org/2000/09/xmldsig#rsa-sha1" },
		{ "RSA-SHA256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256" },
		{ "DSA-SHA1", "http://www.w3.org/2000/09/xmldsig#dsa-sha1" },
		{ "HMAC-SHA1", "http://www.w3.org/2000/09/xmldsig#hmac-sha1" },
		{ "SHA1", "http://www.w3.org/2000/09/xmldsig#sha1" },
		{ "SHA256", "http://www.w3.org/2001/04/xmlenc#sha256" },
		{ "SHA512", "http://www.w3.org/2001/04/xmlenc#sha512" } };

	private Object context;
	private boolean verifying;

	public abstract void reset();

	/** Writes the Signature element into the output of the subclass. */
	public abstract void buildSignedInfo();

	public void initialize()
	{
		reset();
		verifying = false;
	}

	public void setContext(Object context)
	{
		this.context = context;
	}

	public void setVerifying(boolean value)
	{
		verifying = value;
	}

	/** Builds the Signature element once the KeyInfo data is set. */
	public void prepareKeyInfo()
	{
		buildSignedInfo();
	}

	protected void log(String text)
	{
		if (context instanceof EventWriter)
			((EventWriter) context).log(text);
	}

	protected String concat(String a, String b)
	{
		return a + b;
	}

	protected String format(String format, String value)
	{
		return format.replace("{0}", value);
	}

	protected String formatPair(String format, String first, String second)
	{
		return format.replace("{0}", first).replace("{1}", second);
	}

	protected String formatNumber(String format, int value)
	{
		return format.replace("{0}", String.valueOf(value));
	}

	protected boolean textEquals(String a, String b)
	{
		return a != null && a.equals(b);
	}

	protected int textLength(String text)
	{
		return text == null ? 0 : text.length();
	}

	/** The non-empty parts of text between delimiters. */
	protected void split(String text, String delimiter, StringArray parts)
	{
		StringArray all = new StringArray();
		splitAll(text, delimiter, all);
		parts.clear();
		for (int i = 0; i < all.size(); i++)
			if (all.get(i).trim().length() > 0)
				parts.add(all.get(i).trim());
	}

	/** Every part of text between delimiters, empty ones included; an empty text has none. */
	protected void splitAll(String text, String delimiter, StringArray parts)
	{
		EventWriter.split(text, delimiter, parts);
	}

	/** The attribute of the node at path, or "" when there is none. */
	protected void readAttribute(XmlNavigator nav, String path, String name, TextBuffer2 value)
	{
		value.clear();
		if (nav.hasNode(path))
		{
			nav.moveTo(path);
			value.set(nav.getAttribute(name));
		}
	}

	/** The trimmed text of the node at path, or "" when there is none. */
	protected void readText(XmlNavigator nav, String path, TextBuffer2 value)
	{
		value.clear();
		if (nav.hasNode(path))
		{
			nav.moveTo(path);
			value.set(nav.getText().trim());
		}
	}

	private static void shortName(String uri, TextBuffer2 name)
	{
		for (int i = 0; i < ALGORITHMS.length; i++)
			if (ALGORITHMS[i][1].equals(uri))
			{
				name.set(ALGORITHMS[i][0]);
				return;
			}
		name.set(uri);
	}

	private static void uriOf(String name, TextBuffer2 uri)
	{
		for (int i = 0; i < ALGORITHMS.length; i++)
			if (ALGORITHMS[i][0].equalsIgnoreCase(name))
			{
				uri.set(ALGORITHMS[i][1]);
				return;
			}
		uri.set(name);
	}

	protected void normalizeCanonicalizationMethod(String uri, TextBuffer2 name)
	{
		shortName(uri, name);
	}

	protected void normalizeSignatureMethod(String uri, TextBuffer2 name)
	{
		shortName(uri, name);
	}

	protected void normalizeDigestMethod(String uri, TextBuffer2 name)
	{
		shortName(uri, name);
	}

	protected void normalizeTransform(String uri, TextBuffer2 name)
	{
		shortName(uri, name);
	}

	protected void canonicalizationUri(String name, TextBuffer2 uri)
	{
		uriOf(name, uri);
	}

	protected void signatureMethodUri(String name, TextBuffer2 uri)
	{
		uriOf(name, uri);
	}

	protected void digestUri(String name, TextBuffer2 uri)
	{
		uriOf(name, uri);
	}

	protected void transformUri(String name, TextBuffer2 uri)
	{
		uriOf(name, uri);
	}
}
