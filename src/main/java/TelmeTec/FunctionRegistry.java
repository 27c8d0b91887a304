package TelmeTec;

import java.util.Hashtable;

/**
 * The SQL functions of one connection, by case-insensitive name.
 */
public class FunctionRegistry implements FunctionSource {

	private final Hashtable<String, Function> functions = new Hashtable<String, Function>();

	private boolean customFunctionsAllowed = false;

	public void register(Function function) {
		functions.put(function.getName().toUpperCase(), function);
	}

	public void setCustomFunctionsAllowed(boolean value) {
		customFunctionsAllowed = value;
	}

	@Override
	public Function find(String name) throws Exception {
		Function f = name == null ? null : functions.get(name.toUpperCase());
		if (f == null) {
			throw ErrorFactory.create("FunctionNotFound", "Unknown function: {0}.", new Object[] {name});
		}
		return f;
	}
}
