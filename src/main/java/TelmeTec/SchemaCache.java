package TelmeTec;

/**
 * How a connection treats table schemas: whether schema scripts are read, whether names compare
 * case-insensitively, and the schema mode ("FullSchema", "ColumnsOnly" or none) that makes the
 * engine take its columns from the returned rows.
 */
public class SchemaCache {

	private final boolean enabled;
	private final boolean caseInsensitive;
	private final String schemaMode;

	public SchemaCache(boolean enabled, boolean caseInsensitive, String schemaMode) {
		this.enabled = enabled;
		this.caseInsensitive = caseInsensitive;
		this.schemaMode = schemaMode;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isCaseInsensitive() {
		return caseInsensitive;
	}

	public String getSchemaMode() {
		return schemaMode;
	}
}
