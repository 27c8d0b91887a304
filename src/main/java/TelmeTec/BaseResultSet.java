package TelmeTec;

/**
 * Base of the result sets that read rows of a statement over a connection; positions are
 * absolute over all pages, -1 before the first row.
 */
public abstract class BaseResultSet extends RecordSet {

	protected SqlStatement statement;
	protected AbstractConnection connection;
	protected StatementHandle handle;

	protected BaseResultSet() {
	}

	protected BaseResultSet(SqlStatement statement, AbstractConnection connection, StatementHandle handle) {
		this.statement = statement;
		this.connection = connection;
		this.handle = handle;
	}

	public abstract void addBinder(Binder binder);

	public abstract boolean previous() throws Exception;

	public abstract boolean absolute(int row) throws Exception;

	public abstract int getRow() throws QueryException;

	public abstract BaseResultSet duplicate() throws Exception;

	/** The number of rows a non-query changed, -1 for a query. */
	public abstract int getResultType();

	public abstract int size();

	protected abstract Object getValue(int column, int sqlType, int subType) throws Exception;

	abstract FetchState getState();

	abstract void setState(FetchState state);

	public void clear() throws Exception {
	}

	protected void copyInto(BaseResultSet target) {
		target.statement = statement;
		target.connection = connection;
		target.handle = handle;
	}

	@Override
	public Object getValue(int column, int sqlType) throws Exception {
		return getValue(column, sqlType, 0);
	}

	@Override
	public int getUpdateCount() {
		return getResultType();
	}

	@Override
	public ColumnInfo[] getColumns() throws Exception {
		int count = statement.getColumns().size();
		ColumnInfo[] columns = new ColumnInfo[count];
		for (int i = 0; i < count; i++) {
			ColumnBase column = (ColumnBase) statement.getColumns().get(i);
			Cell cell = column.getCell();
			columns[i] = new ColumnInfo(cell == null ? new ColumnDescriptor(column.getName(), column.getAlias()) : cell.getDescriptor());
		}
		return columns;
	}

	/**
	 * A type is ignored when the connection's ignoretypes list names it, or holds "*".
	 */
	protected boolean isIgnoredType(int sqlType) {
		String ignored = connection == null ? null : connection.getProperty("ignoretypes");
		if (StringUtil.isEmpty(ignored)) {
			return false;
		}
		String name = ColumnFactory.getTypeName(sqlType);
		for (String t : StringUtil.split(ignored.toLowerCase(), ',')) {
			if (t.trim().equals("*") || t.trim().equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void close() throws Exception {
		clear();
		if (connection != null && connection.getCursor() == this) {
			connection.clearCursor();
		}
	}

	/** Looks ahead on a copy, so this result set keeps its position. */
	@Override
	public boolean hasNext() throws Exception {
		return duplicate().next();
	}

	@Override
	public boolean isLast() throws Exception {
		return !hasNext();
	}

	@Override
	public void reset() throws Exception {
		absolute(-1);
	}

	@Override
	public Object getValueAt(int row, int column) throws Exception {
		absolute(row);
		return getValue(column);
	}

	@Override
	public int getRowCount() {
		return size();
	}
}
