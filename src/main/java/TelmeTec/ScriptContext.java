package TelmeTec;

import java.util.Hashtable;

/**
 * The variables a statement runs with (query, parameters, behavior, connection, statement). This
 * engine runs connector providers only: it has no interpreter for schema script files.
 */
public class ScriptContext {

	private final Hashtable<String, Object> variables = new Hashtable<String, Object>();

	private final ExecutionContext executionContext = new ExecutionContext();

	public void setVariable(String name, Object value) {
		if (value == null) {
			variables.remove(name);
		} else {
			variables.put(name, value);
		}
	}

	public Hashtable<String, Object> getVariables() {
		return variables;
	}

	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	public void execute(String script) throws ConnectorException {
		throw new ConnectorException("ScriptContext", "Script files are not supported; register a connector for: " + script);
	}
}
