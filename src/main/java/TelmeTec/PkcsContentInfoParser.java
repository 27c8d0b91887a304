/*
 * Encodes and decodes a sequence holding a content-type identifier, explicitly tagged content and
 * an optional boolean. Decoding picks the content's decoder from the identifier and reads the
 * trailing boolean only when a marker byte says it is present.
 */
package TelmeTec;

class PkcsContentInfoParser extends EncodableBase {
    ObjectIdentifier contentType = new ObjectIdentifier();
    HeaderCodec content = new HeaderCodec(0xa0); //0xa0 (explicit tag #0)
    BooleanValue parameters = new BooleanValue(); //optional boolean

    private boolean flagRead = false;

    /**
     * Default constructor.
     */
    public PkcsContentInfoParser() {
        tag = 0x30; //constructed, sequence
    }

    @Override
    public void encode(ByteSink dest) throws CertException {
        // Children are written into a separate sink first, so wrap can put the sequence tag around
        // their finished bytes.
        ByteSink s = new ByteSink();
        contentType.encode(s);
        content.encode(s);

        // The boolean is written only when true, and its tag is set to 0x31 just before encoding.
        if (parameters.getValue()) {
            parameters.setTag(0x31);
            parameters.encode(s);
        }
        s.wrap(tag);
        dest.write(s.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] buf, int offset) {
        offset = contentType.decode(buf, offset);
        // An invalid identifier stops decoding at the current offset without reading the content.
        if (!contentType.valid)
            return offset;

        // The content decoder is chosen from the content-type identifier; an unknown identifier
        // is an error.
        if (contentType.value.equals("1.2.840.113549.1.12.10.1.2")) {
            offset = content.decode(buf, offset, new ShroudedKeyBag());
        } else if (contentType.value.equals("1.2.840.113549.1.12.10.1.3")) {
            offset = content.decode(buf, offset, new CertBag());
        } else
            throw new CertException(224, "Unrecognized Content-Type object identifier " + contentType.value);
        if (!contentType.valid)
            return offset;

        if (offset < buf.length) {
            // readBooleanFlag only inspects the byte at offset and does not move it, so
            // parameters.decode reads from that same position. flagRead limits the inspection to
            // once per instance.
            if (!flagRead)
                readBooleanFlag(buf, offset);
            if (parameters.getValue())
                offset = parameters.decode(buf, offset);
        }

        return endDecode(buf, offset);
    }

    private void readBooleanFlag(byte[] buf, int offset) {
        // A byte value of 0x31 (ASCII '1') is read as true, anything else as false.
        int i = readByte(buf, offset);
        if (i == 0x31) {
            parameters.setValue(true);
        } else
            parameters.setValue(false);

        flagRead = true;
    }
}
