package TelmeTec;

/**
 * The answer to a statement that returns no rows: affected rows, last insert id, status flags,
 * warnings and an info text.
 */
public class OkPacket {
	public int affectedRows;
	public int lastInsertId;
	public short status;
	public short warnings;
	public String message = "";

	public OkPacket() {
	}

	public OkPacket(int affectedRows, int lastInsertId, int warnings, String message) {
		set(affectedRows, lastInsertId, (short)0, (short)warnings, message);
	}

	public void set(int affectedRows, int lastInsertId, short status, short warnings, String message) {
		this.affectedRows = affectedRows;
		this.lastInsertId = lastInsertId;
		this.status = status;
		this.warnings = warnings;
		this.message = message;
	}
}
