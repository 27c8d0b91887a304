package TelmeTec;

/** An optional DER element of a structure, kept as read. */
class AuthElement extends Asn1Element
{
}
