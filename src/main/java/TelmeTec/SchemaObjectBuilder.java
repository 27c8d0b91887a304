package TelmeTec;

/**
 * Builds a table from a built-in schema definition. Definitions are script text, which this
 * engine does not interpret.
 */
public class SchemaObjectBuilder {

	private String path;

	public SchemaObjectBuilder(Object parent) {
	}

	public void configure(String bundle, String path, String definition, Object inputs, Object outputs) {
		this.path = path;
	}

	public void build(ExecutionContext context) throws ConnectorException {
		throw new ConnectorException("SchemaObjectBuilder", "Built-in schema definitions are not supported: " + path);
	}
}
