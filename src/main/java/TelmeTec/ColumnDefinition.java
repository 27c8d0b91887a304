package TelmeTec;

/**
 * A received ColumnDefinition41 packet.
 */
public class ColumnDefinition {
	private static final int UNSIGNED_FLAG = 32;
	private static final int BINARY_FLAG = 128;

	public int payloadLength;
	public int sequenceNumber;
	public String catalog;
	public String schema;
	public String table;
	public String orgTable;
	public String name;
	public String orgName;
	public short characterSet;
	public int columnLength;
	public int columnType;
	public short flags;
	public byte decimals;
	public String defaultValue;

	public ColumnDefinition(int payloadLength, int sequenceNumber, String catalog, String schema, String table, String orgTable, String name, String orgName,
			short characterSet, int columnLength, int columnType, short flags, byte decimals, String defaultValue) {
		this.payloadLength = payloadLength;
		this.sequenceNumber = sequenceNumber;
		this.catalog = catalog;
		this.schema = schema;
		this.table = table;
		this.orgTable = orgTable;
		this.name = name;
		this.orgName = orgName;
		this.characterSet = characterSet;
		this.columnLength = columnLength;
		this.columnType = columnType;
		this.flags = flags;
		this.decimals = decimals;
		this.defaultValue = defaultValue;
	}

	public boolean isUnsigned() {
		return (flags & UNSIGNED_FLAG) != 0;
	}

	public boolean isBinary() {
		return (flags & BINARY_FLAG) != 0;
	}
}
