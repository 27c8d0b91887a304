package TelmeTec;

/**
 * Creates the empty property rows that ClientSession fills with table, column and index metadata.
 */
public class RowFactory {
	public static ConnectionProperties create() {
		return new ConnectionProperties();
	}
}
