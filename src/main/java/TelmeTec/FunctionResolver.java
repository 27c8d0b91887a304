package TelmeTec;

/**
 * The functions a MySQL client selects on their own ("SELECT DATABASE()"), answered from the
 * session without asking the data source.
 */
public class FunctionResolver {

	/** The function whose result column is SchemaColumns.FUNCTION_COLUMNS. */
	public static final String FUNCTION_CATEGORY = "database()";

	private static final String[] FUNCTIONS = {"database", "schema", "user", "current_user", "session_user", "system_user", "version"};

	/**
	 * The functions, as "name()" joined by commas, when the statement selects only these functions
	 * and no table; else null.
	 */
	public static String resolveFromStatement(TableDescriptor statement) {
		if (!(statement instanceof ColumnSource)) {
			return null;
		}
		ColumnSource select = (ColumnSource) statement;
		if (select.getTableSource() != null || select.getColumns() == null || select.getColumns().size() == 0) {
			return null;
		}
		String functions = null;
		for (int i = 0; i < select.getColumns().size(); i++) {
			String function = select.getColumns().get(i) instanceof MetadataColumn ? resolve(select.getColumns().get(i).getName()) : null;
			if (function == null) {
				return null;
			}
			functions = functions == null ? function : functions + "," + function;
		}
		return functions;
	}

	private static String resolve(String name) {
		for (String f : FUNCTIONS) {
			if (f.equalsIgnoreCase(name)) {
				return f + "()";
			}
		}
		return null;
	}

	public static String resolveFunctionValue(String function, PropertyBag properties) {
		String f = function.toLowerCase();
		if (f.equals("database()") || f.equals("schema()")) {
			return properties.getDatabase();
		}
		if (f.equals("version()")) {
			return properties.getSessionOptions() == null ? null : properties.getSessionOptions().getOption("version");
		}
		return properties.getUser() == null ? null : properties.getUser() + "@" + properties.getHost();
	}
}
