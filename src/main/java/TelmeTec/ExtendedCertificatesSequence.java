/*
 * ASN.1 sequence-of whose elements are built as ExtendedCertificateOrCertificate. encode writes
 * each element into a temporary DER buffer, applies the class tag to the whole buffer, and copies
 * it to the caller.
 */
package TelmeTec;

class ExtendedCertificatesSequence extends Asn1SequenceOf
{
  public ExtendedCertificatesSequence()
  {
    tag = 49;
  }

  @Override
  public void encode(DerBuffer der)
  throws DigestParameterException
  {
    DerBuffer temp = new DerBuffer();

    for (int i = 0; i < elements.size(); ++i)
    {
      // Any element that is not an Asn1Element stops encoding with error 222.
      if (!(elements.get(i) instanceof Asn1Element))
      {
        throw new DigestParameterException(222,
          "Type validation error in ExtendedCertificatesAndCertificates.");
      }
      else
      {
        ((ExtendedCertificateOrCertificate)elements.get(i)).encode(temp);
      }
    }

    temp.setTag(tag);

    der.write(temp.toByteArray());
  }

  @Override
  protected Asn1Element createElement()
  {
    return (new ExtendedCertificateOrCertificate());
  }
}
