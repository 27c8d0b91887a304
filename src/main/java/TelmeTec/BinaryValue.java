package TelmeTec;

class BinaryValue extends SerializableField {
    byte[] data = new byte[0];

    public BinaryValue() {
        // 0x04 is the tag passed to writeBytes; readFrom does not set it.
        tag = 0x04;
    }

    public BinaryValue(byte[] data) {
        tag = 0x04;
        this.data = data;
    }

    @Override
    public void writeTo(AsnInput stream) throws CodecException {
        stream.writeBytes(this.data, tag);
    }

    @Override
    public void readFrom(AsnInput stream) throws CodecException {
        // The bytes are read before readBase runs; that order must match the stream layout.
        this.data = stream.readBytes();
        readBase(stream);
    }
}
