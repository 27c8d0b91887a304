package TelmeTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Turns a JSON reply into output rows of a context. Paths start at the root "/json/"; an array
 * item adds no step, and "[@name]" is the member "@name". Each object at the row path (or each
 * object item of an array there) is one row of its scalar members; with pushAll also its nested
 * values, as their JSON text, or with flatten as "parent.member" values. The value at an override
 * path is lent to row n as "name#n" while the row listener has the row (the next-page link:
 * "/json/[@odata.nextLink]" as "__next__"); the value at an aggregate path is given to every row.
 * With a row listener the row is the context's current row and the listener pushes it; without
 * one every row is pushed. setError hands on one row holding "error_message".
 */
public class ResponseParser implements ODataMetadataHandler {
	/** one JSON value: its member name ("" for an array item), its scalar text as written, or its members or items */
	private static class Node {
		final String name;
		final Node parent;
		String text = null;
		boolean array = false;
		final List<Node> children = new ArrayList<Node>();

		Node(String name, Node parent) {
			this.name = name;
			this.parent = parent;
			if (parent != null)
				parent.children.add(this);
		}

		boolean isArray() {
			return array;
		}
	}

	private final ConnectorContext context;
	private RowListener handler = null;
	private final List<AuthContext> rows = new ArrayList<AuthContext>();
	private boolean flatten = true;
	public boolean pushAll = false;
	private String format = "json";
	private Hashtable aggregates = new Hashtable();
	private Node root = null;
	private Node node = null;

	public ResponseParser(ConnectorContext context) {
		this.context = context;
	}

	public void setHandler(RowListener handler) {
		this.handler = handler;
	}

	/** the rows of the last parse, pushed or not */
	public List<AuthContext> getRows() {
		return rows;
	}

	public void setFlatten(boolean value) {
		flatten = value;
	}

	public void setFormat(String value) {
		format = value;
	}

	/** path to the name its value is given under on every row */
	public void setAggregates(Hashtable paths) {
		aggregates = paths;
	}

	/** parses the data; reset drops the rows of an earlier parse */
	public void parse(String data, Hashtable overrides, String rowPath, boolean reset) throws ScriptException {
		if (!"json".equalsIgnoreCase(format))
			throw new ScriptException("ResponseParser", "The format " + format + " is not supported.");
		if (reset)
			rows.clear();
		root = node = null;
		new JsonStreamReader(this, this).parse(StringUtil.defaultIfNull(data, ""));
		if (root == null)
			return;
		List<Node> found = new ArrayList<Node>();
		find(root, "/json", path(rowPath), found);
		List<Node> items = new ArrayList<Node>();
		for (Node n : found)
			if (n.isArray())
				items.addAll(n.children);
			else
				items.add(n);
		List<AuthContext> page = new ArrayList<AuthContext>();
		for (Node n : items) {
			if (n.text != null)
				continue;
			AuthContext row = new ConnectionProperties();
			for (Node m : n.children)
				addValue(row, m.name, m);
			for (Object p : aggregates.keySet())
				row.set(aggregates.get(p).toString(), valueAt(p.toString()));
			page.add(row);
		}
		rows.addAll(page);
		for (int i = 0; i < page.size(); i++) {
			Hashtable<String, String> lent = new Hashtable<String, String>();
			for (Object p : overrides.keySet())
				if (valueAt(p.toString()) != null)
					lent.put(overrides.get(p) + "#" + (rows.size() - page.size() + i + 1), valueAt(p.toString()));
			deliver(page.get(i), lent);
		}
	}

	/** hands on one row holding the error message */
	public void setError(String message) throws ScriptException {
		AuthContext row = new ConnectionProperties();
		row.set("error_message", message);
		rows.add(row);
		deliver(row, new Hashtable<String, String>());
	}

	private void deliver(AuthContext row, Map<String, String> lent) throws ScriptException {
		AuthContext current = (AuthContext)context.currentRow();
		current.copyFrom(row);
		for (Map.Entry<String, String> e : lent.entrySet())
			current.set(e.getKey(), e.getValue());
		if (handler == null)
			context.push();
		else
			handler.onRow(context);
		// the pushed row keeps no lent value; a row the listener left is dropped
		for (String name : current == context.currentRow() ? current.getNames() : lent.keySet().toArray(new String[0]))
			current.remove(name);
	}

	private void addValue(AuthContext row, String name, Node value) {
		if (value.text != null) {
			if (!value.text.equals("null"))
				row.set(name, value.text.startsWith("\"") ? StringUtil.unescapeJson(value.text.substring(1, value.text.length() - 1)) : value.text);
		}
		else if (flatten && pushAll && !value.isArray())
			for (Node m : value.children)
				addValue(row, name + "." + m.name, m);
		else if (pushAll)
			row.set(name, toJson(value));
	}

	private static String toJson(Node n) {
		if (n.text != null)
			return n.text;
		StringBuilder sb = new StringBuilder(n.isArray() ? "[" : "{");
		for (Node m : n.children)
			sb.append(sb.length() > 1 ? "," : "").append(m.name.isEmpty() ? "" : StringUtil.quoteJson(m.name) + ":").append(toJson(m));
		return sb.append(n.isArray() ? "]" : "}").toString();
	}

	/** the scalar value at a path, null when there is none */
	private String valueAt(String path) {
		List<Node> found = new ArrayList<Node>();
		find(root, "/json", path(path), found);
		for (Node n : found)
			if (n.text != null && !n.text.equals("null"))
				return n.text.startsWith("\"") ? StringUtil.unescapeJson(n.text.substring(1, n.text.length() - 1)) : n.text;
		return null;
	}

	private static void find(Node n, String at, String path, List<Node> found) {
		if (at.equalsIgnoreCase(path))
			found.add(n);
		else
			for (Node m : n.children)
				if (m.name.isEmpty() || path.toLowerCase().startsWith((at + "/" + m.name).toLowerCase()))
					find(m, m.name.isEmpty() ? at : at + "/" + m.name, path, found);
	}

	private static String path(String p) {
		p = p.replace("[", "").replace("]", "");
		return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	@Override
	public void onJsonName(String name) {
		node = new Node(name, node);
		if (root == null)
			root = node;
	}

	@Override
	public void onJsonArray() {
		node.array = true;
	}

	@Override
	public void onJsonEndName(String name) {
		node = node.parent;
	}

	@Override
	public void fetchTableFeed(String text) {
		node.text = text;
	}
}
