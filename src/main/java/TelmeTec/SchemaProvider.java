package TelmeTec;

/**
 * The built-in schema definitions of a data source, by script path. No definitions ship with this
 * program, so every lookup gives null and the table counts as missing.
 */
public class SchemaProvider {

	public static SchemaProvider forName(String name) {
		return new SchemaProvider();
	}

	public String getDefinition(String path) {
		return null;
	}
}
