package TelmeTec;

/**
 * The built-in schema definitions of a data source, by script path. No definitions ship with this
 * program, so every lookup gives null and the table counts as missing.
 */
public class SchemaProvider {

	private final String name;

	private SchemaProvider(String name) {
		this.name = name;
	}

	public static SchemaProvider forName(String name) {
		return new SchemaProvider(name);
	}

	public String getDefinition(String path) {
		return null;
	}
}
