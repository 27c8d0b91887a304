package TelmeTec;

/**
 * Structure (tag 48) of nine elements, followed by an optional element tagged 0x30.
 */
class LocalFileHeader extends Asn1Structure {
    /**
     * The nine elements are always encoded and decoded in declaration order, followed by the
     * optional one.
     */
    EmptyExtension signatureField = new EmptyExtension();
    ValueElement versionField = new ValueElement();
    ValueElement flagField = new ValueElement();
    ValueElement methodField = new ValueElement();
    ValueElement timeField = new ValueElement();
    ValueElement crcField = new ValueElement();
    ValueElement compressedSizeField = new ValueElement();
    ValueElement uncompressedSizeField = new ValueElement();
    ValueElement nameLengthField = new ValueElement();
    /** Optional trailing element, tagged 0x30. */
    OptionalSequence aesField = new OptionalSequence();

    /** true once the presence of the optional element has been read. */
    private boolean aesFlagRead = false;

    /** 
     * Default constructor. 
     */
    public LocalFileHeader() {
        tag = 48;
    } 

    @Override
    public void encode(final DerOutput bos) throws DigestParameterException {
        DerOutput buf = new DerOutput();
        signatureField.encode(buf);
        versionField.encode(buf);
        flagField.encode(buf);
        methodField.encode(buf);
        timeField.encode(buf);
        crcField.encode(buf);
        compressedSizeField.encode(buf);
        uncompressedSizeField.encode(buf);
        nameLengthField.encode(buf);
        if (aesField.isPresent()) {
            aesField.setTag(0x30);
            aesField.encode(buf);
        }

        // Lengte toewijzen.
        buf.wrap(tag);
        
        bos.write(buf.toByteArray());
    }
    /**
     * @param data
     *            The buffer to receive data from.
     * @param offset
     *            The offset into the buffer.
     * @return the next offset in the buffer.
     */
    @Override
    protected int decodeContent(final byte[] data, final int offset) {
        int pos = signatureField.decode(data, offset);
        if (!signatureField.complete) {
            return pos;
        }
        pos = versionField.decode(data, pos);
        if (!versionField.complete) {
            return pos;
        }
        pos = flagField.decode(data, pos);       
        if (!flagField.complete) {
            return pos;
        }
        pos = methodField.decode(data, pos);
        if (!methodField.complete) {
            return pos;
        }
        pos = timeField.decode(data, pos);
        if (!timeField.complete) {
            return pos;
        }
        pos = crcField.decode(data, pos);
        if (!crcField.complete) {
            return pos;
        }
        pos = compressedSizeField.decode(data, pos);
        if (!compressedSizeField.complete) {
            return pos;
        }
        pos = uncompressedSizeField.decode(data, pos);
        if (!uncompressedSizeField.complete) {
            return pos;
        }
        pos = nameLengthField.decode(data, pos);
        if (!nameLengthField.complete) {
            return pos;
        }
        if (!aesFlagRead) {
            // Unlike AesExtraField, running out of input here finishes the structure and treats
            // the optional element as absent.
            if (pos >= data.length) {
                return finishDecode(data, pos);
            }
            readAesFlag(data, pos);
        }
        if (aesField.isPresent()) {
            pos = aesField.decode(data, pos);
        }
        return finishDecode(data, pos);
    }

    /**
     * Marks the optional element as present if tag 0x30 is at the given position.
     * @param data the data to read.
     * @param offset position in data.
     */
    private void readAesFlag(final byte[] data, final int offset) {
        // Presence is never cleared here, so a previously set flag remains when the tag does not
        // match.
        if (readTag(data, offset) == 0x30) {
            aesField.setPresent(true);
        }
        aesFlagRead = true;
    }
}
