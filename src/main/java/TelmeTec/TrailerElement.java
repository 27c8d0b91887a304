package TelmeTec;

/** A DER element of a structure, kept as read. */
class TrailerElement extends Asn1Element
{
}
