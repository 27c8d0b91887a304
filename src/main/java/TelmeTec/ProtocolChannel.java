package TelmeTec;

/**
 * The TDS connection as the statements see it: the TDS version they write for, the collation of
 * the character data, the session's SET options and its data connections, and the writing of
 * token bytes into packets of a type with a status (bit 1 ends the message).
 */
public interface ProtocolChannel
{
	/** The client's TDS version, as its LOGIN7 bytes read high byte first (7.4 is 0x04000074). */
	long getIdentifier();

	CharsetEncoding getCharsetEncoding();

	/** True once the client sent an attention. */
	boolean isCancelled();

	/** True when the session itself ends the reply (after an attention), so a statement sends no DONE. */
	boolean isEnabled();

	ContinuationState getContinuation();

	void setContinuation(ContinuationState state);

	void write(short type, byte[] data, int status);

	/** Writes, then tells whether the statement must stop. */
	boolean writeAndCheck(short type, byte[] data, int status);

	/** The data connection of a database; null names the current one. */
	AbstractConnection openConnection(String database) throws Exception;

	OptionTable getOptions();
}
