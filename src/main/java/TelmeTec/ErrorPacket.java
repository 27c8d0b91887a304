package TelmeTec;

/**
 * A received ERR packet: error number, SQLSTATE marker and state, and the message.
 */
public class ErrorPacket {
	public short errorNumber;
	public String stateMarker;
	public String sqlState;
	public String message;

	public void set(short errorNumber, String stateMarker, String sqlState, String message) {
		this.errorNumber = errorNumber;
		this.stateMarker = stateMarker;
		this.sqlState = sqlState;
		this.message = message;
	}
}
