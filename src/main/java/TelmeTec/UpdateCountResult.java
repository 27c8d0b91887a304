package TelmeTec;

/**
 * The result of a non-query that returned no rows: only the number of rows it changed.
 */
public class UpdateCountResult extends RecordSet {

	private final int count;

	public UpdateCountResult(int count) {
		this.count = count;
	}

	@Override
	public int getUpdateCount() {
		return count;
	}

	@Override
	public boolean next() {
		return false;
	}

	@Override
	public ColumnInfo[] getColumns() {
		return new ColumnInfo[0];
	}

	@Override
	public Object getValue(int column, int sqlType) throws Exception {
		throw new QueryException("UpdateCountResult", "The statement returned no rows.");
	}

	@Override
	public void close() {
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public boolean isLast() {
		return true;
	}

	@Override
	public void reset() {
	}

	@Override
	public Object getValueAt(int row, int column) throws Exception {
		return getValue(column, 0);
	}

	/** The callers read a non-query's row count as the rows it changed. */
	@Override
	public int getRowCount() {
		return count;
	}
}
