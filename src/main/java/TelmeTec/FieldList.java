package TelmeTec;

/**
 * The answer to a field-list request: the columns of a table.
 */
public class FieldList {

	private final ResultColumn[] columns;

	public FieldList(ResultColumn[] columns) {
		this.columns = columns;
	}

	public ResultColumn[] getColumns() {
		return columns;
	}
}
