package TelmeTec;

import java.sql.Types;

/**
 * A statement's result as the TDS statements send it: its columns in TDS types (SqlTypeMapper,
 * for the client's TDS version) and its rows read forward.
 */
class ParameterBatch
{
	private TableDescriptor statement;
	private ResultDescriptor result;
	private ColumnDescriptor2[] columns;

	/** No rows and no columns. */
	ParameterBatch()
	{
		columns = new ColumnDescriptor2[0];
	}

	public ParameterBatch(TableDescriptor statement, ResultDescriptor result, long version) throws Exception
	{
		this.statement = statement;
		this.result = result;
		ColumnDescriptor[] described = result.getColumns();
		columns = new ColumnDescriptor2[described.length];

		for (int i = 0; i < described.length; i++) {
			ColumnDescriptor c = described[i];
			// BIT columns are the engine's booleans; a column of unknown size is taken as 4000
			// characters, or as a decimal of 38 digits with 10 after the point
			boolean sized = c.getSize() > 0;
			int sqlType = (c.getDataType() == Types.BIT) ? Types.BOOLEAN : c.getDataType();
			DataTypes type = SqlTypeMapper.typeFor(sqlType, version, sized ? c.getSize() : 4000, (byte)(sized ? c.getPrecision() : 38), (byte)(sized ? c.getScale() : 10), c.isNullable());
			ColumnDescriptor2 column = new ColumnDescriptor2();
			column.name = c.getLabel();
			column.type = type.typeCode;
			column.length = type.length;
			column.precision = type.precision;
			column.scale = type.scale;
			column.nullable = c.isNullable();
			column.writable = !c.isReadOnly();
			columns[i] = column;
		}
	}

	/** The table the rows come from; null when the statement names none. */
	public DescribeInfo getDescribeInfo()
	{
		try {
			return (statement == null) ? null : statement.getTableSource();
		} catch (Exception e) {
			return null;
		}
	}

	public ColumnDescriptor2[] getColumns()
	{
		return columns;
	}

	public boolean next() throws Exception
	{
		return result != null && result.next();
	}

	public Object getValue(int column) throws Exception
	{
		return result.getObject(column);
	}
}
