package TelmeTec;

import java.util.List;

/** The rows the planner evaluated, read like any result: values are converted to the type asked for. */
class PlanResult extends RecordSet
{
	private final ColumnInfo[] columns;
	private final List<Object[]> rows;
	private int index = -1;

	PlanResult(ColumnInfo[] columns, List<Object[]> rows)
	{
		this.columns = columns;
		this.rows = rows;
	}

	@Override
	public boolean next()
	{
		return ++index < rows.size();
	}

	@Override
	public ColumnInfo[] getColumns()
	{
		return columns;
	}

	@Override
	public Object getValue(int column, int sqlType) throws Exception
	{
		return getValueAt(index, column, sqlType);
	}

	private Object getValueAt(int row, int column, int sqlType) throws Exception
	{
		Object v = rows.get(row)[column];
		return v == null ? null : ValueConverter.format(ValueConverter.toText(v), sqlType, 0);
	}

	@Override
	public void close()
	{
	}

	@Override
	public boolean hasNext()
	{
		return index + 1 < rows.size();
	}

	@Override
	public boolean isLast()
	{
		return index == rows.size() - 1;
	}

	@Override
	public void reset()
	{
		index = -1;
	}

	@Override
	public Object getValueAt(int row, int column) throws Exception
	{
		return getValueAt(row, column, columns[column].getDataType());
	}

	@Override
	public int getRowCount()
	{
		return rows.size();
	}
}
