/*
 * ASN.1 SEQUENCE made of a signature element followed by a value element. encode writes both into
 * a temporary buffer, wraps that with the SEQUENCE tag and copies the bytes out. encodeLength
 * decodes the two in the same order and stops early, returning the current offset, when either one
 * fails.
 */
package TelmeTec;

class SequenceEncoder extends EncodableField
{
    SignatureElement signatureField = new SignatureElement();

    ValueElement valueField = new ValueElement();

    public SequenceEncoder()
    {
        // ASN.1 SEQUENCE tag.
        tag = 48;
    }

    @Override
    public void encode(OutputBuffer byteArrayOutputStream) throws DigestParameterException
    {
        OutputBuffer outputStream = new OutputBuffer();
        signatureField.encode( outputStream );
        valueField.encode( outputStream );
        outputStream.wrap( tag );
        byteArrayOutputStream.write( outputStream.toByteArray() );
    }

    @Override
    protected int encodeLength( byte[] b, int offset )
    {
        offset = signatureField.decode( b, offset );
        if ( !signatureField.decoded ) return offset;
        offset = valueField.decode( b, offset );
        if ( !valueField.decoded ) return offset;
        offset = decodeTrailer( b, offset );
        return offset;
    }
}
