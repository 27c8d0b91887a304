/*
 * Encodes and decodes a SEQUENCE holding an algorithm identifier followed by a bit string, in the
 * same order both ways. After decoding, the bit string's bytes past the first are decoded again as
 * a key object whose class is picked by the algorithm's object identifier. An unknown identifier
 * throws a CodecException with code 225, and the decoded key is kept in the key field.
 */
package TelmeTec;

class PublicKeyInfo extends SerializableField {

  public static final int ERROR_CODE = 225;

  AlgorithmId algorithm = new AlgorithmId();
  BitString publicKey = new BitString();

  SerializableField key = null;

  public PublicKeyInfo()
  {
    tag = 0x30; // SEQUENCE
  }

  @Override
  public void encode(AsnInput output) throws CodecException
  {
    // The two inner fields are encoded into a separate buffer first so that wrap can enclose
    // exactly them under the SEQUENCE tag before they are copied to output.
    AsnInput pki = new AsnInput();
    algorithm.encode(pki);
    publicKey.encode(pki);
    pki.wrap(tag);
    output.write(pki.getBytes(), pki.getOffset(), pki.getPosition(), pki.getLength());
  }

  @Override
  public void decode(AsnInput input) throws CodecException
  {
    AsnInput pki = input.readSequence();
    checkTag(pki);
    algorithm.decode(pki);
    publicKey.decode(pki);

    byte[] b = publicKey.data;
    // Only a zero leading byte is accepted; that byte is dropped by the copy below and never
    // reaches the key decoder.
    if (b[0] != 0) {
      throw new CodecException(ERROR_CODE,
              "Unrecognized public key format.");
    }// if

    byte[] bnew = new byte[b.length - 1];
    System.arraycopy(b, 1, bnew, 0, bnew.length);

    AsnInput binput = new AsnInput(bnew);

    //note that bnew is still encoded; we need to decode it first
    if (algorithm.objectId.value.equals("1.2.840.113549.1.1.1")) {
      //RSA
      key = new RsaPublicKey();
      key.decode(binput);
    } else if (algorithm.objectId.value.equals("1.2.840.10040.4.1")) {
      //DSA
      key = new Block();
      key.decode(binput);
    } else {
      throw new CodecException(ERROR_CODE,
              "Unrecognized public key format.");
    }
    // Closing the sequence comes last, after the key has been decoded from its own separate
    // buffer.
    pki.endSequence();
  }

}
