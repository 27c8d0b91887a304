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
	 * The function, as "name()", when the statement selects just one of these functions and no
	 * table; else null.
	 */
	public static String resolveFromStatement(TableDescriptor statement) {
		if (!(statement instanceof ColumnSource)) {
			return null;
		}
		ColumnSource select = (ColumnSource) statement;
		if (select.getTableSource() != null || select.getColumns() == null || select.getColumns().size() != 1
				|| !(select.getColumns().get(0) instanceof MetadataColumn)) {
			return null;
		}
		String name = select.getColumns().get(0).getName();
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
		return properties.getUser();
	}
}
