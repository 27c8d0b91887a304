package TelmeTec;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads an XML document into items: one item per element at the row path (such as "/feed"),
 * with a value for each mapped child path (such as "/feed/title" to "name"). Paths use local
 * element names.
 */
public class ODataXmlParser implements MetadataListener {
	private MetadataWriter context;
	private Hashtable<String, String> columns = new Hashtable<String, String>();
	private String rowPath = "";
	private String path = "";
	private StringBuilder text = new StringBuilder();
	private AuthContext row = null;
	private ArrayList<AuthContext> results = new ArrayList<AuthContext>();

	public ODataXmlParser(MetadataWriter context) {
		this.context = context;
	}

	public void mapPaths(Hashtable<String, String> pathToColumn, String rowPath, boolean unused) {
		this.columns = pathToColumn;
		this.rowPath = rowPath;
	}

	public void parse(String xml) {
		new PropertyList(this, this).parse(xml);
	}

	public ArrayList<AuthContext> getResults() {
		return results;
	}

	@Override
	public void onStartElement(String namespace, String name, String qname, boolean hasChildren) {
		path += "/" + name;
		text.setLength(0);
		if (path.equals(rowPath)) {
			row = context.createEntry();
			results.add(row);
		}
	}

	@Override
	public void onEndElement(String namespace, String name, String qname, boolean hasChildren) {
		if (row != null && columns.containsKey(path) && row.get(columns.get(path)) == null)
			row.set(columns.get(path), StringUtil.unescapeXml(text.toString().trim()));
		path = path.substring(0, path.lastIndexOf('/'));
		text.setLength(0);
	}

	@Override
	public void fetchTableFeed(String content) {
		text.append(content);
	}
}
