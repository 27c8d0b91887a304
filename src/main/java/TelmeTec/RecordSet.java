package TelmeTec;

import java.sql.Types;

/**
 * (An abstract class; subclasses get the implicit no-arg constructor.)
 * A statement's result: rows read forward with next(), columns, and the update count of a
 * non-query.
 */
public abstract class RecordSet implements ResultDescriptor {

	public abstract boolean next() throws Exception;

	@Override
	public abstract ColumnInfo[] getColumns() throws Exception;

	/** The value of a column of the current row as the Java value of a SQL type. */
	public abstract Object getValue(int column, int sqlType) throws Exception;

	public abstract void close() throws Exception;

	public abstract boolean hasNext() throws Exception;

	public abstract boolean isLast() throws Exception;

	public abstract void reset() throws Exception;

	public abstract Object getValueAt(int row, int column) throws Exception;

	@Override
	public Object getObject(int column) throws Exception {
		return getValue(column);
	}

	@Override
	public Object getObjectAt(int row, int column) throws Exception {
		return getValueAt(row, column);
	}

	@Override
	public boolean isUpdated() {
		return getUpdateCount() >= 0;
	}

	@Override
	public void setRowListener(Binder listener) {
	}

	/** -1 for a query. */
	@Override
	public int getUpdateCount() {
		return -1;
	}

	public int getAffectedRows() {
		return getUpdateCount();
	}

	public boolean advance() throws Exception {
		return next();
	}

	public Object getValue(int column) throws Exception {
		return getValue(column, getColumns()[column].getDataType());
	}

	public Object getTemporal(int column) throws Exception {
		return getValue(column, Types.TIMESTAMP);
	}

	@Override
	public boolean isNull(int column) throws Exception {
		return getValue(column) == null;
	}

	@Override
	public int getColumnCount() {
		try {
			return getColumns().length;
		} catch (Exception e) {
			return 0;
		}
	}

	/** Results are read when they are made; there is nothing to start. */
	public void open(Flag flag) throws Exception {
	}

	/** True while a page of rows is there to read (see Cursor). */
	public boolean hasRows() throws Exception {
		return false;
	}

	/** The values of one row of the current page. */
	public Object getRow(int row) throws Exception {
		return null;
	}

	/** A record set holds its rows whole: no listener is told of a next page. */
	public void setListener(RowListener listener) {
	}
}
