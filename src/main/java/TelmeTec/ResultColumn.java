package TelmeTec;

/**
 * One column of a result sent to a MySQL client: its label, table, original table, the name of
 * its value in a built row, original name, charset id, length, MySQL type code, flags and
 * decimals.
 */
public class ResultColumn {

	private final String name;
	private final String tableName;
	private final String originalTableName;
	private final String columnName;
	private final String originalName;
	private final int charsetId;
	private final int length;
	private final int type;
	private final int flags;
	private final int decimals;

	public ResultColumn(String name, String tableName, String originalTableName, String columnName, String originalName,
			int charsetId, int length, int type, int flags, int decimals) {
		this.name = name;
		this.tableName = tableName;
		this.originalTableName = originalTableName;
		this.columnName = columnName;
		this.originalName = originalName;
		this.charsetId = charsetId;
		this.length = length;
		this.type = type;
		this.flags = flags;
		this.decimals = decimals;
	}

	/** The column under another label and row value name. */
	public static ResultColumn withAlias(ResultColumn c, String name, String columnName) {
		return new ResultColumn(name, c.tableName, c.originalTableName, columnName, c.originalName, c.charsetId, c.length, c.type, c.flags, c.decimals);
	}

	public static ResultColumn copyOf(ResultColumn c) {
		return withAlias(c, c.name, c.columnName);
	}

	/** The label the client shows. */
	public String getName() {
		return name;
	}

	public String getTableName() {
		return tableName;
	}

	public String getOriginalTableName() {
		return originalTableName;
	}

	/** The name the value has in a built row. */
	public String getColumnName() {
		return columnName;
	}

	public String getOriginalName() {
		return originalName;
	}

	public int getCharsetId() {
		return charsetId;
	}

	public int getLength() {
		return length;
	}

	public int getType() {
		return type;
	}

	public int getFlags() {
		return flags;
	}

	public int getDecimals() {
		return decimals;
	}
}
