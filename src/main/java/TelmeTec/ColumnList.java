package TelmeTec;

/**
 * A list of column names, such as the identity columns a provider takes out of the query.
 */
public class ColumnList {
	private String[] columns = new String[0];

	public void setColumns(String[] columns) {
		this.columns = columns == null ? new String[0] : columns;
	}

	public String[] getColumns() {
		return columns;
	}
}
