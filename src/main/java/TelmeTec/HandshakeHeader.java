package TelmeTec;

/**
 * The fixed start of a received handshake: protocol version, connection id, the capability
 * halves and the character set.
 */
public class HandshakeHeader {
	public short protocolVersion;
	public int connectionId;
	public short capsLow;
	public short charSet;
	public short capsHigh;

	public HandshakeHeader(short protocolVersion, int connectionId, short capsLow, short charSet, short capsHigh) {
		this.protocolVersion = protocolVersion;
		this.connectionId = connectionId;
		this.capsLow = capsLow;
		this.charSet = charSet;
		this.capsHigh = capsHigh;
	}
}
