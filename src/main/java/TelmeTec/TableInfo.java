package TelmeTec;

/**
 * One table or view of the data source.
 */
public class TableInfo implements Cloneable {

	private final String catalog;
	private final String schema;
	private final String name;
	private final String type;
	private final String remarks;
	private final String sourceTable;
	private final boolean system;
	private final int ordinal;
	private final java.util.Hashtable<String, String> attributes = new java.util.Hashtable<String, String>();

	public TableInfo(String catalog, String schema, String name, String type, String remarks, String sourceTable, boolean system, int ordinal) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
		this.type = type;
		this.remarks = remarks;
		this.sourceTable = sourceTable;
		this.system = system;
		this.ordinal = ordinal;
	}

	@Override
	public TableInfo clone() {
		TableInfo copy = new TableInfo(catalog, schema, name, type, remarks, sourceTable, system, ordinal);
		copy.attributes.putAll(attributes);
		return copy;
	}

	/** Another value of the row the table was listed in, such as "other:IsResourceURL". */
	public String getAttribute(String key) {
		return key == null ? null : attributes.get(key.toLowerCase());
	}

	public String getProperty(String key) {
		return getAttribute(key);
	}

	java.util.Set<String> getAttributeNames() {
		return attributes.keySet();
	}

	void setAttribute(String key, String value) {
		if (key != null && value != null) {
			attributes.put(key.toLowerCase(), value);
		}
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getSchemaName() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public String getTableName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getRemarks() {
		return remarks;
	}

	public String getSourceTable() {
		return sourceTable;
	}

	public boolean isSystem() {
		return system;
	}

	public int getOrdinal() {
		return ordinal;
	}
}
