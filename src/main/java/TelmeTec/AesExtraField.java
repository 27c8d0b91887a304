package TelmeTec;

/**
 * Structure (tag 48) of six elements; the elements tagged 0xA0 and 0xA1 are optional.
 */
class AesExtraField extends Asn1Structure {
    /**
     * Decoded in declaration order; the optional 0xA0 and 0xA1 elements sit between the third
     * element and the trailer.
     */
    EmptyExtension signatureField = new EmptyExtension();
    NameElement nameField = new NameElement();
    ExtraElement extraField = new ExtraElement();
    /** Optional element tagged 0xA0. */
    ExtendedCertificatesSequence aesField = new ExtendedCertificatesSequence();
    /** Optional element tagged 0xA1. */
    AuthElement authField = new AuthElement();
    TrailerElement trailerField = new TrailerElement();

    /** true once the presence of the 0xA0 element has been read. */
    private boolean aesFlagRead = false;
    /** true once the presence of the 0xA1 element has been read. */
    private boolean authFlagRead = false;

    /** 
     * Default constructor. 
     */
    public AesExtraField() {
        tag = 48;
        // 160 is 0xA0, the context tag of the optional element.
        aesField.tag = 160; //0xa0;
        authField.setPresent(false);
    }
    
    /**
     * Creates the structure with the given third element value.
     * @param field the value for the third element.
     */
    public AesExtraField(final EncodedValue field) {
        extraField = new ExtraElement(field);
        tag = 48;
        aesField.tag = 160; //0xa0;
        authField.setPresent(false);
    }

    @Override
    public void encode(final DerOutput bos) throws DigestParameterException {
        DerOutput buf = new DerOutput();
        // The first element is always written with value 1, overwriting any decoded value.
        signatureField.value = 1;
        signatureField.encode(buf);
        nameField.encode(buf);
        extraField.encode(buf);

        if (aesField.isPresent()) {
            aesField.setTag(0xA0);
            aesField.encode(buf);
        }

        if (authField.isPresent()) {
            authField.setTag(0xA1);
            authField.encode(buf);
        }

        trailerField.encode(buf);
        
        // Wrapping after all children are written lets the length prefix cover the whole content.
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
        // An incomplete element means more input is needed; the current position is returned so
        // decoding can resume there.
        if (!signatureField.complete) {
            return pos;
        }
        pos = nameField.decode(data, pos);
        if (!nameField.complete) {
            return pos;
        }
        pos = extraField.decode(data, pos);       
        if (!extraField.complete) {
            return pos;
        }

        // The presence check runs only once, so resuming after partial input does not read the tag
        // again at a moved position.
        if (!aesFlagRead) {
            // Without a byte to inspect, presence is unknown; returning lets a later call decide
            // once data arrives.
            if (pos >= data.length) {
                return pos;
            }
            readAesFlag(data, pos);
        }
        if (aesField.isPresent()) {
            pos = aesField.decode(data, pos);
        }

        if (!authFlagRead) {
            if (pos >= data.length) {
                return pos;
            }
            readAuthFlag(data, pos);
        }
        if (authField.isPresent()) {
            pos = authField.decode(data, pos);
        }

        pos = trailerField.decode(data, pos);
        if (!trailerField.complete) {
            return pos;
        }
        // Only after the trailer is complete is the structure finished.
        return finishDecode(data, pos);
    }
    
    /**
     * Marks the 0xA0 element as present if its tag is at the given position.
     * @param data the data to read.
     * @param offset position in data.
     */
    private void readAesFlag(final byte[] data, final int offset) {
        if (readTag(data, offset) == 0xA0) {
            aesField.setPresent(true);
        } else {
            aesField.setPresent(false);
        }
        aesFlagRead = true;
    }
    
    /**
     * Marks the 0xA1 element as present if its tag is at the given position.
     * @param data the data to read.
     * @param offset position in data.
     */
    private void readAuthFlag(final byte[] data, final int offset) {
        if (readTag(data, offset) == 0xA1) {
            authField.setPresent(true);
        } else {
            authField.setPresent(false);
        }
        authFlagRead = true;
    }
}
