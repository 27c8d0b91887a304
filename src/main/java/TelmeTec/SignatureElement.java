package TelmeTec;

/** A DER element of a structure, kept as read. */
class SignatureElement extends Asn1Element
{
}
