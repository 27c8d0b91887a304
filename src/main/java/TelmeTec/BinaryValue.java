package TelmeTec;

class BinaryValue extends SerializableField implements Cloneable {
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

    // the text and encoded flag of the holder in BinaryValue.2, whose data is this class's data
    private String text = "";
    private boolean encoded = false;

    public BinaryValue(final String text, final byte[] data, final boolean encoded) {
        tag = 0x04;
        this.text = text;
        this.data = data;
        this.encoded = encoded;
    }

    public String getText() {
        return text;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isEncoded() {
        return encoded;
    }

    public void setData(final byte[] data) {
        this.data = ByteArrayUtils.copyOf(data);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
