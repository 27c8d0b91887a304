package TelmeTec;

/**
 * A record: its type, flags and payload, encoded as three varints (type, flags, payload length)
 * followed by the payload.
 */
abstract class RecordBase {

	private int type;
	private int flags;
	private byte[] payload = new byte[0];

	int getFlags() {
		return flags;
	}

	void setFlags(int flags) {
		this.flags = flags;
	}

	void setType(int type) {
		this.type = type;
	}

	byte[] getPayload() {
		return payload;
	}

	void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public byte[] encode() {
		TaggedStream stream = new TaggedStream();
		stream.writeVarint(type);
		stream.writeVarint(flags);
		stream.writeVarint(payload.length);
		stream.writeBytes(payload);
		return stream.toByteArray();
	}

	public void decode(byte[] data) {
		TaggedStream stream = new TaggedStream(data);
		type = stream.readVarint();
		flags = stream.readVarint();
		payload = stream.readBytes(stream.readVarint());
	}
}
