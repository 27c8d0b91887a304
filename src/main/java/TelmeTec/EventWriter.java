package TelmeTec;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Base of the XML components: input and output, settings, listener events, and an event engine
 * that parses XML with the JDK's SAX parser and hands each node to handleEvent as
 * 0 text, 1 start tag, 2 end tag, 3 comment, 4 ignorable whitespace or 5 processing instruction.
 * Text comes with &amp;, &lt;, &gt; and CR escaped; a BaseHandler set with setFilter sees the
 * events first and forwards those that pass.
 */
class EventWriter extends CipherSettings implements ProgressReporter
{
	protected TextBuffer2 transformOptions = new TextBuffer2();
	protected TextBuffer2 outputBuffer = new TextBuffer2();
	protected TextBuffer2 textBuffer = new TextBuffer2();
	protected TextBuffer2 canonicalizationText = new TextBuffer2();
	protected InputStream inputStream;
	protected Object inputSource;
	protected boolean inputFromFile;

	private static final String[] CANONICALIZATIONS = { "C14N", "C14N_COMMENTS", "EXC_C14N",
		"EXC_C14N_COMMENTS", "C14N11", "C14N11_COMMENTS" };

	private String inputData = "", inputFileName = "", outputData = "", resultText = "", parsed = "";
	private StringBuilder written = new StringBuilder();
	private TransformListener listener;
	private Vector scopes = new Vector(); // NamespaceScopes of the open elements
	private BaseHandler filter;
	private int mode, rangeStart, rangeEnd = 100;
	private boolean canonicalMode, writing;

	public EventWriter(Object sink, Object lock)
	{
		super(lock);
		if (sink instanceof TransformListener)
			listener = (TransformListener) sink;
	}

	public void reset()
	{
		inputData = "";
		inputFileName = "";
		inputStream = null;
		inputSource = null;
		inputFromFile = false;
		written.setLength(0);
		outputData = "";
		transformOptions.clear();
		resetParser();
	}

	protected String getProperty(ConfigOption option) throws CertException
	{
		return super.handleProperty(option);
	}

	/** Settings by name go through getProperty, so subclasses answer theirs first. */
	@Override
	protected String handleProperty(ConfigOption option) throws CertException
	{
		return getProperty(option);
	}

	public void setListener(TransformListener listener)
	{
		this.listener = listener;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void fireError(int level, String message)
	{
		log(message);
	}

	public void fireStatus(String message)
	{
		log(message);
	}

	public void fireProgress(long phase, int min, int max, boolean[] parms)
	{
		if (listener != null)
			listener.emitProgress(phase, min, max, parms);
	}

	// ------------------------------------------------------------ input and output

	public void setInputData(String data)
	{
		inputData = data == null ? "" : data;
		inputFromFile = false;
	}

	public String getInputData()
	{
		return inputData;
	}

	public void setInputFileName(String fileName)
	{
		inputFileName = fileName == null ? "" : fileName;
		inputFromFile = inputFileName.length() > 0;
	}

	public String getInputFileName()
	{
		return inputFileName;
	}

	/** Reads the input (stream, file or data, in that order) as UTF-8 text. */
	protected void readInput(TextBuffer2 buffer)
	{
		if (inputStream == null && !inputFromFile)
		{
			buffer.setText(inputData);
			return;
		}
		try (InputStream in = inputStream != null ? inputStream : new FileInputStream(inputFileName))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			buffer.setText(new String(out.toByteArray(), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new CertException(e, 104, "Cannot read the input: " + CertException.describe(e));
		}
		finally
		{
			inputStream = null;
			inputSource = null;
		}
	}

	/** The text written since the last parse or restoreOutput. */
	public String getSavedOutput()
	{
		return written.toString();
	}

	/** Makes output the result (getOutputData) and starts a new output. */
	public void restoreOutput(Object output)
	{
		outputData = output == null ? "" : output.toString();
		written.setLength(0);
		writing = false;
	}

	public String getOutputData()
	{
		return outputData;
	}

	protected void output(String text)
	{
		written.append(text);
	}

	public void write(String text)
	{
		output(text);
	}

	protected void emit(int type, String value)
	{
		output(value);
	}

	// ------------------------------------------------------------ logging and progress

	public void log(String text)
	{
		if (listener != null)
			listener.emitText(text);
	}

	public void logDetail(String text)
	{
		log(text);
	}

	/** Reports percent of the span min..max. */
	public void reportProgress(int min, int max, int percent, int unused)
	{
		fireProgress(min + (max - min) * percent / 100, min, max, null);
	}

	/** Reports percent of the current range. */
	public void reportStep(int percent, int unused)
	{
		reportProgress(rangeStart, rangeEnd, percent, unused);
	}

	public int getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(int value)
	{
		rangeStart = value;
	}

	public int getRangeEnd()
	{
		return rangeEnd;
	}

	public void setRangeEnd(int value)
	{
		rangeEnd = value;
	}

	public void setPhaseStart(int value)
	{
		setRangeStart(value);
	}

	public void setPhaseEnd(int value)
	{
		setRangeEnd(value);
	}

	public void setResultText(String text)
	{
		resultText = text;
	}

	public void setWriting(boolean value)
	{
		writing = value;
	}

	public void clearResults()
	{
		resultText = "";
		outputData = "";
	}

	/** The document the helpers of a run work on: this writer and its input. */
	public Object getContext()
	{
		return this;
	}

	/** Whether whitespace-only text is canonicalized too. */
	public Object getNamespaceSettings()
	{
		return Boolean.TRUE;
	}

	/** Whether line endings are normalized. */
	public Object getOutputSettings()
	{
		return Boolean.TRUE;
	}

	public void formatCanonicalization(int method, TextBuffer2 buffer)
	{
		buffer.setText(method >= 0 && method < CANONICALIZATIONS.length ? CANONICALIZATIONS[method] : "C14N");
	}

	public int parseCanonicalization(String method)
	{
		for (int i = 0; i < CANONICALIZATIONS.length; i++)
			if (CANONICALIZATIONS[i].equalsIgnoreCase(method))
				return i;
		return 0;
	}

	public boolean hasCertificate(CertEntry cert)
	{
		return cert != null && cert.getPublicKey() != null;
	}

	// ------------------------------------------------------------ string helpers

	public String formatNumber(String format, int value)
	{
		return format.replace("{0}", String.valueOf(value));
	}

	public String formatText(String format, String value)
	{
		return format.replace("{0}", value);
	}

	public boolean matches(String a, String b)
	{
		return a != null && a.equalsIgnoreCase(b);
	}

	public String concat(String a, String b)
	{
		return a + b;
	}

	public String join(String a, String b)
	{
		return a + b;
	}

	public int lengthOf(String text)
	{
		return text == null ? 0 : text.length();
	}

	public int length(String text)
	{
		return lengthOf(text);
	}

	public int indexOf(String text, String part, int from)
	{
		return text.indexOf(part, from);
	}

	/** Splits text at each delimiter; an empty text gives no parts. */
	public static void split(String text, String delimiter, StringArray parts)
	{
		parts.clear();
		if (text == null || text.length() == 0)
			return;
		int start = 0, end;
		while ((end = text.indexOf(delimiter, start)) >= 0)
		{
			parts.add(text.substring(start, end));
			start = end + delimiter.length();
		}
		parts.add(text.substring(start));
	}

	public void expandValue(String value, TextBuffer2 buffer)
	{
		buffer.setText(value.trim());
	}

	public String substring(String text, int start, int end)
	{
		return text.substring(start, end);
	}

	public String substringFrom(String text, int start)
	{
		return text.substring(start);
	}

	public boolean textEquals(String a, String b)
	{
		return a != null && a.equals(b);
	}

	public boolean textMatches(String a, String b)
	{
		return a != null && a.equalsIgnoreCase(b);
	}

	public boolean isWhitespace(char ch)
	{
		return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
	}

	// ------------------------------------------------------------ event engine

	public void setCanonicalMode(boolean value)
	{
		canonicalMode = value;
	}

	public void setFilter(BaseHandler filter)
	{
		this.filter = filter;
	}

	/** Parses xml and sends its events to handleEvent; toggleState follows the last event. */
	public void parse(String xml)
	{
		parsed = xml;
		written.setLength(0);
		resetParser();
		reparse();
	}

	/** Parses the last document again. */
	protected void reparse()
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			Handler handler = new Handler();
			parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
			parser.parse(new InputSource(new StringReader(parsed)), handler);
		}
		catch (Exception e)
		{
			throw new CertException(e, 601, "Cannot parse the XML: " + CertException.describe(e));
		}
		toggleState();
	}

	protected void resetParser()
	{
		scopes.clear();
	}

	/** Called at the end of each parse. */
	protected void toggleState()
	{
		if (listener != null)
			listener.onEnd();
	}

	protected void handleEvent(int type, String text, String prefix, String name, String uriName)
	{
	}

	public int scopeCount()
	{
		return scopes.size();
	}

	public NamespaceScope scopeAt(int index)
	{
		return (NamespaceScope) scopes.get(index);
	}

	public NamespaceScope currentScope()
	{
		return scopes.size() == 0 ? null : (NamespaceScope) scopes.lastElement();
	}

	/** The URI declared by name ("xmlns" or "xmlns:p") in scope, from the current element or its parent. */
	public String namespaceUri(String name, boolean fromCurrent)
	{
		return namespaceUriAt(name, scopes.size() - (fromCurrent ? 1 : 2));
	}

	public String namespaceUriAt(String name, int index)
	{
		TextBuffer2 uri = new TextBuffer2();
		for (int i = index; i >= 0; --i)
			if (scopeAt(i).lookupNamespace(name, uri))
				return uri.getText();
		return "";
	}

	/** The value of an attribute of the current element, with &amp; and &lt; escaped. */
	public String attributeValue(String name)
	{
		String value = currentScope().getAttribute(name);
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;");
	}

	public void splitQName(String qname, TextBuffer2 prefix, TextBuffer2 local)
	{
		int colon = qname.indexOf(':');
		prefix.setText(colon < 0 ? "" : qname.substring(0, colon));
		local.setText(qname.substring(colon + 1));
	}

	/** The namespace declaration names in scope that bind a non-empty URI. */
	public void collectNamespaces(StringArray names)
	{
		StringArray declared = new StringArray();
		for (int i = 0; i < scopes.size(); i++)
			scopeAt(i).getNamespaceNames(declared);
		for (int i = 0; i < declared.size(); i++)
			if (names.indexOf(declared.get(i)) < 0 && namespaceUri(declared.get(i), true).length() > 0)
				names.add(declared.get(i));
	}

	/** Takes an event that passed the filter. */
	void forwardEvent(int event, String namespace, String local, String qname, String content)
	{
		NamespaceScope scope = currentScope();
		if (event == 1)
		{
			scope.setForwarded(true);
			scope.setBoundary(scopes.size() > 1 && !scopeAt(scopes.size() - 2).isForwarded());
			handleEvent(1, "", prefixOf(qname), qname, namespace);
		}
		else if (event == 2)
			handleEvent(2, "", prefixOf(qname), local, qname);
		else
			handleEvent(event, content, "", "", "");
	}

	private void deliver(int event, String qname, String content, Vector attributes)
	{
		String namespace = "", local = "";
		if (qname != null)
		{
			String prefix = prefixOf(qname);
			namespace = namespaceUri(prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix, true);
			local = qname.substring(qname.indexOf(':') + 1);
		}
		if (filter == null)
			forwardEvent(event, namespace, local, qname, content);
		else
			filter.receive(event, namespace, local, qname, content, attributes, this);
	}

	private static String prefixOf(String qname)
	{
		int colon = qname.indexOf(':');
		return colon < 0 ? "" : qname.substring(0, colon);
	}

	private static String escapeText(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#xD;");
	}

	private class Handler extends DefaultHandler2
	{
		private boolean inDtd;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts)
		{
			NamespaceScope scope = new NamespaceScope(qName);
			Vector attributes = new Vector();
			for (int i = 0; i < atts.getLength(); i++)
			{
				String name = atts.getQName(i);
				if (name.equals("xmlns") || name.startsWith("xmlns:"))
					scope.setNamespace(name, atts.getValue(i));
				else
					scope.addAttribute(name, atts.getValue(i));
				String prefix = prefixOf(name);
				attributes.add(new Attribute(prefix.length() == 0 ? name : name.substring(prefix.length() + 1), atts.getValue(i), prefix, ""));
			}
			scopes.add(scope);
			deliver(1, qName, null, attributes);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		{
			deliver(2, qName, null, new Vector());
			scopes.removeElementAt(scopes.size() - 1);
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			deliver(0, null, escapeText(new String(ch, start, length)), null);
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length)
		{
			deliver(4, null, escapeText(new String(ch, start, length)), null);
		}

		@Override
		public void processingInstruction(String target, String data)
		{
			deliver(5, null, "<?" + target + (data.length() > 0 ? " " + data : "") + "?>", null);
		}

		@Override
		public void comment(char[] ch, int start, int length)
		{
			if (!inDtd)
				deliver(3, null, "<!--" + new String(ch, start, length) + "-->", null);
		}

		@Override
		public void startDTD(String name, String publicId, String systemId)
		{
			inDtd = true;
		}

		@Override
		public void endDTD()
		{
			inDtd = false;
		}

		@Override
		public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId)
		{
			return new InputSource(new StringReader(""));
		}
	}
}
