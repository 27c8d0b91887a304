package TelmeTec;

/**
 * What a statement column is bound to: the column metadata it reads, the name its value has in
 * the result rows, and, for computed columns, the value or result information of the query.
 */
public class Cell {

	/** Converts a row into the column's value. */
	public interface Converter {
		TypeInfo getTypeInfo();

		Object convert(AuthContext row) throws Exception;
	}

	/** The SQL type a converter produces. */
	public interface TypeInfo {
		int getCode();
	}

	/** Formats the column's value as text. */
	public interface ValueFormat {
		String format(Object value) throws Exception;
	}

	public String name;
	public Value2 value;
	public Value2 valueInfo;
	public Result resultInfo;
	public boolean hasValue;
	public boolean hasResult;
	public Converter converter;
	public boolean convertFlag;
	public ValueFormat formatter;
	public boolean formatFlag;

	private final ColumnDescriptor descriptor;

	public Cell(ColumnDescriptor descriptor) {
		this.descriptor = descriptor;
		this.name = descriptor == null ? null : descriptor.getColumnName();
	}

	public ColumnDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * The table the column reads from. Its schema name is the alias the statement gives the
	 * table, or the table name when there is none.
	 */
	public TableInfo getTable() {
		String alias = descriptor.source() != null ? descriptor.source() : descriptor.getTableName();
		return new TableInfo(descriptor.getCatalog(), alias, descriptor.getTableName(), null, null, null, false, -1);
	}
}
