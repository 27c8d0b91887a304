package TelmeTec;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the inline entities given for a navigation column: a JSON object or array of objects, or
 * XML whose root holds one element per entity (or is the entity), each child element a property.
 * Data held in a temporary table ("name#TEMP") cannot be read by this data source.
 */
public class EntityResolver implements ODataMetadataHandler, MetadataListener {
	private List<ConnectionProperties> entries = new ArrayList<ConnectionProperties>();
	private ConnectionProperties entry = null;
	private ConnectionProperties rootEntry = null;
	private boolean arrayRoot = false;
	private boolean hadChildren = false;
	private int depth = 0;
	private String text = "";

	public static ConnectionProperties[] parseEntries(Object session, String value, String name, String column, boolean multiple, boolean strict) throws ODataException {
		if (value.toLowerCase().indexOf("#temp") > 0)
			throw new ODataException("InsertUpdate", "The temporary table " + value + " given for " + name + " cannot be read by the OData data source.");
		EntityResolver r = new EntityResolver();
		if (value.startsWith("<"))
			new PropertyList(r, r).parse(value);
		else
			new JsonStreamReader(r, r).parse(value);
		return r.entries.toArray(new ConnectionProperties[0]);
	}

	public static void releaseTemp(Object session, String value) {
	}

	// JSON: the root object is the entity, or each object of the root array is one

	@Override
	public void onJsonName(String name) {
		depth++;
		text = "";
		if (depth == 2 && (name.isEmpty() || entry == null)) {
			arrayRoot = name.isEmpty();
			entry = new ConnectionProperties();
			entries.add(entry);
		}
	}

	@Override
	public void onJsonEndName(String name) {
		if (depth == (arrayRoot ? 3 : 2) && !name.isEmpty())
			entry.set(name, StringUtil.unquote(StringUtil.unescapeJson(text)));
		depth--;
	}

	// XML: each child of the root that has child elements is an entity; leaf children of the
	// root are the properties of the root as one entity

	@Override
	public void onStartElement(String namespace, String name, String qname, boolean hasChildren) {
		depth++;
		text = "";
		if (depth == 2) {
			entry = new ConnectionProperties();
			hadChildren = false;
		}
		else if (depth == 3)
			hadChildren = true;
	}

	@Override
	public void onEndElement(String namespace, String name, String qname, boolean hasChildren) {
		if (depth == 3)
			entry.set(name, StringUtil.unescapeXml(text));
		else if (depth == 2 && hadChildren)
			entries.add(entry);
		else if (depth == 2) {
			if (rootEntry == null) {
				rootEntry = new ConnectionProperties();
				entries.add(rootEntry);
			}
			rootEntry.set(name, StringUtil.unescapeXml(text));
		}
		depth--;
		text = "";
	}

	@Override
	public void fetchTableFeed(String content) {
		text += content;
	}
}
