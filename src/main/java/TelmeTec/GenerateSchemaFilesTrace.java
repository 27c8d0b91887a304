package TelmeTec;

/**
 * Trace category of schema file generation.
 */
public class GenerateSchemaFilesTrace extends TraceSource {

	public GenerateSchemaFilesTrace(int level, String name) {
		super(level, name);
	}
}
