package TelmeTec;

/** A DER element of a structure, kept as read. */
class NameElement extends Asn1Element
{
}
