package TelmeTec;

/** A certificate of a PKCS#7 certificate set, kept as read. */
class ExtendedCertificateOrCertificate extends Asn1Element
{
}
