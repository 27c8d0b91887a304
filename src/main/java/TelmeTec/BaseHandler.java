package TelmeTec;

import java.util.Vector;

/**
 * A stage of the XML event chain: it receives each event of the EventWriter engine (1 start,
 * 2 end, else text, comment or instruction in content) with the attributes of a start tag, and
 * forward passes an event on to the next stage (the handler given to the constructor: another
 * BaseHandler, or the EventWriter that handles it). This base passes every event on.
 */
class BaseHandler
{
	protected TextBuffer buffer = new TextBuffer();
	protected Vector attributes = new Vector(); // Attributes of the current start tag
	private Object next;
	private EventWriter writer;

	protected BaseHandler()
	{
	}

	public BaseHandler(Object input, Object handler)
	{
		next = handler;
	}

	public void reset()
	{
		buffer.clear();
		attributes = new Vector();
	}

	void receive(int event, String namespace, String local, String qname, String content, Vector attributes, EventWriter writer)
	{
		this.attributes = attributes == null ? new Vector() : attributes;
		this.writer = writer;
		startElement(event, namespace, local, qname, content);
	}

	protected void startElement(int event, String namespace, String local, String qname, String content)
	{
		forward(event, namespace, local, qname, content);
	}

	protected void forward(int event, String namespace, String local, String qname, String content)
	{
		if (next instanceof BaseHandler)
			((BaseHandler) next).receive(event, namespace, local, qname, content, attributes, writer);
		else if (next instanceof EventWriter)
			((EventWriter) next).forwardEvent(event, namespace, local, qname, content);
	}

	/** Adds the trimmed, non-empty parts of text between delimiters to parts. */
	protected void tokenize(String text, String delimiter, StringList parts)
	{
		parts.clear();
		int start = 0, end;
		do
		{
			end = text.indexOf(delimiter, start);
			String part = (end < 0 ? text.substring(start) : text.substring(start, end)).trim();
			if (part.length() > 0)
				parts.add(part);
			start = end + delimiter.length();
		}
		while (end >= 0);
	}

	/** Splits "p:name" into its prefix and local name. */
	protected void splitName(String qname, TextBuffer prefix, TextBuffer local)
	{
		int colon = qname.indexOf(':');
		prefix.setValue(colon < 0 ? "" : qname.substring(0, colon));
		local.setValue(qname.substring(colon + 1));
	}

	/** True for the name itself and for name:anything. */
	protected boolean hasName(String qname, String name)
	{
		return qname.equals(name) || qname.startsWith(name + ":");
	}

	protected boolean matches(String a, String b)
	{
		return a != null && a.equals(b);
	}
}
