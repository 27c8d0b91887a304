package TelmeTec;

/**
 * The answer to COM_STMT_PREPARE: the statement id and its parameter count.
 */
public class PreparedOkPacket {
	public int statementId;
	public int paramCount;

	public PreparedOkPacket(int statementId, int paramCount) {
		this.statementId = statementId;
		this.paramCount = paramCount;
	}
}
