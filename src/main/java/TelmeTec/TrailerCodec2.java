package TelmeTec;

/** A DER element of a codec pipeline, kept as read. */
class TrailerCodec2 extends HashEngine
{
}
