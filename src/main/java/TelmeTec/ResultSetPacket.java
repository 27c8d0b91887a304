package TelmeTec;

import java.util.Vector;

/**
 * The answer to a statement that returns rows: the database, the result columns, and the rows
 * either built (one AuthContext a row) or still to be read from a record set.
 */
public class ResultSetPacket {
	private String database;
	private ResultColumn[] columns;
	private Vector rows;
	private RecordSet recordSet;

	public ResultSetPacket(String database, ResultColumn[] columns) {
		this.database = database;
		this.columns = columns;
		this.rows = new Vector();
	}

	public ResultSetPacket(String database, ResultColumn[] columns, Vector rows) {
		this.database = database;
		this.columns = columns;
		this.rows = rows;
	}

	public ResultSetPacket(String database, ResultColumn[] columns, AuthContext row) {
		this(database, columns);
		rows.add(row);
	}

	public ResultSetPacket(String database, ResultColumn[] columns, RecordSet recordSet) {
		this.database = database;
		this.columns = columns;
		this.recordSet = recordSet;
	}

	public String getDatabase() {
		return database;
	}

	public ResultColumn[] getColumns() {
		return columns;
	}

	public Vector getRows() {
		return rows;
	}

	public RecordSet getRecordSet() {
		return recordSet;
	}
}
