package TelmeTec;

import java.util.Hashtable;

/**
 * An XML document addressed by paths of local element names such as "/error/message".
 * removePath(path) selects an element; getValue() gives its text as written.
 */
public class XmlDocument implements MetadataListener {
	private Hashtable<String, String> values = new Hashtable<String, String>();
	private String path = "";
	private String selected = "";
	private String option = "";

	public void setOption(String option) {
		this.option = option;
	}

	public void load(String xml) {
		values.clear();
		path = "";
		new PropertyList(this, this).parse(xml == null ? "" : xml);
	}

	public boolean exists(String path) {
		return values.containsKey(path);
	}

	public void removePath(String path) {
		selected = values.containsKey(path) ? values.get(path) : "";
	}

	public String getValue() {
		return selected;
	}

	@Override
	public void onStartElement(String namespace, String name, String qname, boolean hasChildren) {
		path += "/" + name;
		if (!values.containsKey(path))
			values.put(path, "");
	}

	@Override
	public void onEndElement(String namespace, String name, String qname, boolean hasChildren) {
		path = path.substring(0, path.lastIndexOf('/'));
	}

	@Override
	public void fetchTableFeed(String text) {
		values.put(path, values.get(path) + text);
	}
}
