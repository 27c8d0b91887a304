package TelmeTec;

import java.util.Hashtable;

/**
 * One stored procedure of the data source. Besides its fixed fields it keeps the other values its
 * info row carried (link, title, url, ...), read by column name.
 */
public class ProcedureInfo {

	private final String catalog;
	private final String schema;
	private final String name;
	private final String type;
	private final String remarks;
	private final int flags;
	final Hashtable<String, String> values = new Hashtable<String, String>();

	public ProcedureInfo(String catalog, String schema, String name, String type, String remarks, int flags) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.type = type;
		this.remarks = remarks;
		this.flags = flags;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getRemarks() {
		return remarks;
	}

	public int getFlags() {
		return flags;
	}

	public String getLink() {
		return getValue("link");
	}

	public String getTitle() {
		return getValue("title");
	}

	public String getUrl() {
		return getValue("url");
	}

	public String getValue(String column) {
		return column == null ? null : values.get(column.toLowerCase());
	}

	public String[] getValues() {
		return values.values().toArray(new String[values.size()]);
	}
}
