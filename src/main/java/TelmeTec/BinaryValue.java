package TelmeTec;

class BinaryValue extends SerializableField {
    byte[] data = new byte[0];

    public BinaryValue() {
        // 0x04 is the tag passed to writeBytes; decode does not set it.
        tag = 0x04;
    }

    public BinaryValue(byte[] data) {
        tag = 0x04;
        this.data = data;
    }

    @Override
    public void encode(AsnInput stream) throws CodecException {
        stream.writeBytes(this.data, tag);
    }

    @Override
    public void decode(AsnInput stream) throws CodecException {
        // The bytes are read before checkTag runs; that order must match the stream layout.
        this.data = stream.readBytes();
        checkTag(stream);
    }
}
