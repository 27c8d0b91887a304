package TelmeTec;

/**
 * An OpenPGP signature subpacket (RFC 4880 5.2.3.1): a type with a critical flag, and its data.
 * commit encodes the subpacket; readHeader starts reading the data back from the encoding.
 * toString writes a description into out, which subclasses go on writing to.
 */
public class BaseValue {
	protected TextBuffer2 out = new TextBuffer2();
	private int tag;
	private boolean critical;
	private final TextBuffer2 data = new TextBuffer2();
	private final TextBuffer2 packet = new TextBuffer2();
	private int position;

	protected void setTag(int tag) {
		this.tag = tag;
	}

	protected void setFlag(int tag, boolean critical) {
		this.tag = tag;
		this.critical = critical;
	}

	protected byte[] bufferBytes() {
		return data.getBytes();
	}

	protected int bufferLength() {
		return data.length();
	}

	protected void setBufferBytes(byte[] value, int length) {
		data.setBytes(value, length);
	}

	/** Length in 1, 2 or 5 octets, the type octet (bit 7 when critical), then the data. */
	protected void commit() {
		int length = data.length() + 1;
		packet.clear();
		if (length < 192) {
			packet.append((byte) length);
		} else if (length < 8384) {
			packet.append((byte) (((length - 192) >> 8) + 192));
			packet.append((byte) (length - 192));
		} else {
			packet.append((byte) 255);
			writeInt(packet, length, 4);
		}
		packet.append((byte) (tag | (critical ? 0x80 : 0)));
		packet.append(data.getBytes());
	}

	/** Skips the length and type octets of the encoded subpacket. */
	protected void readHeader() {
		int first = packet.length() == 0 ? 0 : packet.getBytes()[0] & 0xff;
		position = packet.length() == 0 ? 0 : first < 192 ? 2 : first < 255 ? 3 : 6;
	}

	/** True when the encoded subpacket holds data to read. */
	protected boolean isHeaderFlagSet() {
		return position < packet.length();
	}

	/** A time stored as 4 octets of seconds, in milliseconds. */
	protected long readHeaderValue() {
		return (readInt(4) & 0xFFFFFFFFL) * 1000L;
	}

	/** The next size octets, big-endian. */
	protected int readInt(int size) {
		if (position + size > packet.length()) {
			throw new CertException(105, GpgUtil.getArmorErrorMessage(105));
		}
		int value = (int) ByteConverter.toLong(packet.getBytes(), position, size);
		position += size;
		return value;
	}

	/** A time in milliseconds as 4 octets of seconds. */
	protected void writeLong(TextBuffer2 buffer, long millis) {
		writeInt(buffer, (int) (millis / 1000L), 4);
	}

	protected void writeInt(TextBuffer2 buffer, int value, int size) {
		byte[] bytes = new byte[size];
		ByteConverter.writeBigEndian(value & 0xFFFFFFFFL, bytes, 0, size);
		buffer.append(bytes);
	}

	@Override
	public String toString() {
		out.clear();
		out.write(GpgUtil.getSubpacketTypeName(tag));
		out.write(" (");
		out.write(tag);
		out.write(critical ? ", critical" : "");
		out.write("), data length: ");
		out.write(data.length());
		return out.toText();
	}
}
