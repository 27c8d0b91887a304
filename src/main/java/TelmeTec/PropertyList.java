package TelmeTec;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A non-validating XML event reader. Data may come in chunks; each complete start tag, end tag or
 * text run is handed to the MetadataListener at once. Text is passed as it stands in the document
 * (entities kept); attribute values are unescaped. While a start or end event runs, the
 * attributes of that element are the current ones.
 */
public class PropertyList implements ConfigDocument {
	private MetadataListener listener;
	private StringBuilder pending = new StringBuilder();
	private Vector<List<String[]>> open = new Vector<List<String[]>>();
	private List<String[]> attributes = new ArrayList<String[]>();
	private boolean namespaceAware = false;
	private boolean validating = false;
	private boolean coalescing = false;
	private boolean expandEntities = false;
	private boolean buildDom = false;
	private String encoding = "utf-8";
	private String rootName = "";
	/** The document's element tree, built when setBuildDom(true) was called; node is the open element. */
	PathNode root;
	private PathNode node;

	public PropertyList(Object handler, Object owner) {
		if (handler instanceof MetadataListener)
			listener = (MetadataListener)handler;
	}

	public void setNamespaceAware(boolean value) {
		namespaceAware = value;
	}

	public void setValidating(boolean value) {
		validating = value;
	}

	public void setCoalescing(boolean value) {
		coalescing = value;
	}

	public void setExpandEntities(boolean value) {
		expandEntities = value;
	}

	public void setBuildDom(boolean value) {
		buildDom = value;
	}

	public void setEncoding(String value) {
		encoding = value;
	}

	public void setRootName(String value) {
		rootName = value;
	}

	public void setRawValue(String data) {
		parse(data);
	}

	public void reset() {
		pending.setLength(0);
		open.clear();
		attributes = new ArrayList<String[]>();
		root = node = current = null;
		xpath = "/";
	}

	/** The element the XPath selects. */
	public PathNode current;
	private String xpath = "/";

	/**
	 * Selects an element of the built tree by a path of steps from the root element, as
	 * PathNode.navigate reads them: "name", "name[n]" or "[n]" (the n-th child), from 1; a path that
	 * selects nothing is an error.
	 */
	public void setXPath(String path) {
		if (!tryXPath(path))
			throw new CodecException("The XPath " + path + " selects no element.");
	}

	/** As setXPath, but false (the selection unchanged) when the path selects nothing. */
	public boolean tryXPath(String path) {
		java.util.StringTokenizer steps = new java.util.StringTokenizer(path, "/");
		PathNode e = root == null || !steps.hasMoreTokens() ? null : root.navigate(steps, true);
		if (e == null)
			return false;
		current = e;
		xpath = path;
		return true;
	}

	public String getXPath() {
		return xpath;
	}

	public String getElementName() {
		return current.getName();
	}

	public String getElementText() {
		return current.text.toString();
	}

	/** the attribute with this local name (exact, else ignoring case), or "" */
	public String getAttribute(String name) {
		for (String[] a : attributes)
			if (a[1].equals(name))
				return a[2];
		for (String[] a : attributes)
			if (a[1].equalsIgnoreCase(name))
				return a[2];
		return "";
	}

	public List<String[]> getAttributes() {
		return attributes;
	}

	public List<String[]> getItems() {
		return attributes;
	}

	/** qualified name of attribute i */
	public String getAttributeName(int i) {
		return attributes.get(i)[0];
	}

	/** local name of attribute i */
	public String getName(int i) {
		return attributes.get(i)[1];
	}

	public String getAttributeValue(int i) {
		return attributes.get(i)[2];
	}

	public String getValue(int i) {
		return getAttributeValue(i);
	}

	public void parse(String data) {
		pending.append(data);
		int pos = 0;
		while (true) {
			int lt = pending.indexOf("<", pos);
			if (lt < 0)
				break;
			if (lt > pos)
				text(pending.substring(pos, lt));
			int end = tokenEnd(lt);
			if (end < 0) {
				pos = lt;
				break;
			}
			token(pending.substring(lt, end));
			pos = end;
		}
		if (pending.indexOf("<", pos) < 0 && pending.substring(pos).trim().length() == 0)
			pos = pending.length();
		pending.delete(0, pos);
	}

	/** the index just past the token starting at start, or -1 when the data is not complete yet */
	private int tokenEnd(int start) {
		String[][] delimiters = { { "<!--", "-->" }, { "<![CDATA[", "]]>" }, { "<?", "?>" } };
		for (String[] d : delimiters)
			if (pending.indexOf(d[0], start) == start) {
				int e = pending.indexOf(d[1], start + d[0].length());
				return e < 0 ? -1 : e + d[1].length();
			}
		char quote = 0;
		int depth = 0;
		for (int i = start + 1; i < pending.length(); i++) {
			char c = pending.charAt(i);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			}
			else if (c == '"' || c == '\'')
				quote = c;
			else if (c == '[')
				depth++;
			else if (c == ']')
				depth--;
			else if (c == '>' && depth <= 0)
				return i + 1;
		}
		return -1;
	}

	private void text(String s) {
		if (buildDom && node != null && s.trim().length() > 0)
			node.text.append(StringUtil.unescapeXml(s));
		if (listener != null && s.trim().length() > 0)
			listener.fetchTableFeed(s);
	}

	private void token(String t) {
		if (t.startsWith("<![CDATA[")) {
			text(t.substring(9, t.length() - 3));
			return;
		}
		if (t.startsWith("<!DOCTYPE")) {
			if (listener != null)
				listener.onDoctype(t);
			return;
		}
		if (t.startsWith("<?") || t.startsWith("<!"))
			return;
		if (t.startsWith("</")) {
			String qname = t.substring(2, t.length() - 1).trim();
			attributes = open.isEmpty() ? new ArrayList<String[]>() : open.remove(open.size() - 1);
			if (buildDom && node != null)
				node = node.getParent();
			if (listener != null)
				listener.onEndElement(prefixOf(qname), localOf(qname), qname, false);
			return;
		}
		boolean empty = t.endsWith("/>");
		String body = t.substring(1, t.length() - (empty ? 2 : 1));
		int i = 0;
		while (i < body.length() && !Character.isWhitespace(body.charAt(i)))
			i++;
		String qname = body.substring(0, i);
		List<String[]> attrs = new ArrayList<String[]>();
		while (i < body.length()) {
			int eq = body.indexOf('=', i);
			if (eq < 0)
				break;
			String name = body.substring(i, eq).trim();
			int q = eq + 1;
			while (q < body.length() && body.charAt(q) != '"' && body.charAt(q) != '\'')
				q++;
			if (q >= body.length())
				break;
			int qe = body.indexOf(body.charAt(q), q + 1);
			if (qe < 0)
				break;
			attrs.add(new String[] { name, localOf(name), StringUtil.unescapeXml(body.substring(q + 1, qe)) });
			i = qe + 1;
		}
		attributes = attrs;
		open.add(attrs);
		if (buildDom)
			addNode(qname, attrs);
		if (listener != null)
			listener.onStartElement(prefixOf(qname), localOf(qname), qname, !empty);
		if (empty) {
			attributes = open.remove(open.size() - 1);
			if (buildDom)
				node = node.getParent();
			if (listener != null)
				listener.onEndElement(prefixOf(qname), localOf(qname), qname, false);
		}
	}

	/** A node for the element under the open one (the root when none is open), with its attributes. */
	private void addNode(String qname, List<String[]> attrs) {
		Vector<Attribute> list = new Vector<Attribute>();
		for (String[] a : attrs)
			list.add(new Attribute(a[1], a[2], prefixOf(a[0]), null));
		PathNode n = new PathNode(node, prefixOf(qname), localOf(qname), null, null, list, new Vector(), node == null ? 0 : node.size(), 0, this, node == null ? 0 : node.depth + 1);
		if (node == null)
			root = n;
		else
			node.appendChild(n);
		node = n;
	}

	private static String prefixOf(String qname) {
		return qname.indexOf(':') < 0 ? "" : qname.substring(0, qname.indexOf(':'));
	}

	private static String localOf(String qname) {
		return qname.substring(qname.indexOf(':') + 1);
	}
}
