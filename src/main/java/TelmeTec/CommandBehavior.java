package TelmeTec;

/**
 * Flags a caller passes with a statement (StatementHandle.setMode): 1 single row, 2 schema only,
 * 4 close the connection with the result.
 */
public class CommandBehavior {

	public static final int SINGLE_ROW = 1;
	public static final int SCHEMA_ONLY = 2;
	public static final int CLOSE_CONNECTION = 4;

	public static boolean isSingleRow(int behavior) {
		return (behavior & SINGLE_ROW) != 0;
	}

	public static boolean isSchemaOnly(int behavior) {
		return (behavior & SCHEMA_ONLY) != 0;
	}

	public static boolean isCloseConnection(int behavior) {
		return (behavior & CLOSE_CONNECTION) != 0;
	}
}
